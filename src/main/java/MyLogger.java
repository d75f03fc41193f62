/**
 * Prints to standard output. The no-argument PrintLn prints a single space and then a newline. The
 * buffer dumps print each byte unsigned, as decimal or as two-digit uppercase hex, each followed
 * by a space. The length-limited hex dump prints nothing when len exceeds the buffer.
 */
public class MyLogger 
{
	public void Print(String text)
	{
		System.out.print(text);
	}

	public void PrintLn(String text)
	{
		System.out.println(text);
	}

	public void PrintLn()
	{
		System.out.println(" ");
	}

	public void PrintBuf(byte[] buf)
	{
		for(int i = 0; i < buf.length; ++i)
		{
			String value = Integer.toUnsignedString(0xff & buf[i]);
			System.out.print(value + " ");
		}
	}

	public void PrintBufHex(byte[] buf)
	{
		for(int i = 0; i < buf.length; ++i)
		{
			String hex_str = Integer.toHexString(0xff & buf[i]);
			if(hex_str.length() == 1) hex_str = '0' + hex_str;
			System.out.print(hex_str.toUpperCase() + " ");
		}
	}

	public void PrintBufHex(byte[] buf, int len)
	{
		if(len > buf.length) return;
		for(int i = 0; i < len; ++i)
		{
			String hex_str = Integer.toHexString(0xff & buf[i]);
			if(hex_str.length() == 1) hex_str = '0' + hex_str;
			System.out.print(hex_str.toUpperCase() + " ");
		}
	}
}
