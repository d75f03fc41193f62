/**
 * Renders the first len bytes of a buffer as uppercase two-digit hex, each followed by a space, or
 * "err" when len exceeds the buffer.
 */
public class MiscFunc 
{
	public MiscFunc()
	{}

	public static String BufToHexString(byte[] buf, int len)
	{
		String out_str = new String();
		if(len > buf.length) return "err";

		for(int i = 0; i < len; ++i)
		{
			String hex_str = Integer.toHexString(0xff & buf[i]);
			if(hex_str.length() == 1) hex_str = '0' + hex_str;
			out_str += hex_str.toUpperCase() + " ";
		}
		return out_str;
	}
}
