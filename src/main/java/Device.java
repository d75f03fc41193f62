/**
 * Holds the state of one target device: its type, id, online state, IPv4 address and four version
 * bytes. Every accessor is synchronized on the instance, so the control receive thread can update
 * state, address and version while other threads read them. Both constructors and Reset fill the
 * same defaults: offline, a fixed address and an all-zero version. GetIpStr and GetVersionStr mask
 * each byte with 0xff so it prints unsigned; for example, (byte)192 is -64 as a signed byte but
 * prints as 192. Both read indexes 0 to 3, so the arrays need at least four bytes. The setters
 * store the caller's array itself.
 */
public class Device 
{
	int Type;
	int Id;
	public final static String STATE_OFFLINE = "Offline";
	public final static String STATE_ONLINE = "Online";
	String State;
	byte[] Ip4;
	byte[] Version;

	public Device()
	{
		Type = ProtocolNetPis.DEVTYPE_AMP;
		Id = 0x01;
		State = STATE_OFFLINE;
		Ip4 = new byte[]{(byte)192,(byte)168,(byte)0x65,(byte)0x64};
		Version = new byte[4];
	}

	public Device(int type, int id)
	{
		Type = type;
		Id = id;
		State = STATE_OFFLINE;
		Ip4 = new byte[]{(byte)192,(byte)168,(byte)0x65,(byte)0x64};
		Version = new byte[4];
	}

	public synchronized boolean Reset(int type, int id)
	{
		this.Type = type;
		this.Id = id;
		this.State = STATE_OFFLINE;
		this.Ip4 = new byte[]{(byte)192,(byte)168,(byte)0x65,(byte)0x64};
		this.Version = new byte[4];
		return true;
	}

	public synchronized boolean SetState(String state)
	{
		this.State = state;
		return true;
	}

	public synchronized String GetState()
	{
		return this.State;
	}

	public synchronized int GetType()
	{
		return this.Type;
	}

	public synchronized int GetId()
	{
		return this.Id;
	}

	public synchronized boolean SetIp4(byte[] ip4)
	{
		this.Ip4 = ip4;
		return true;
	}

	public synchronized byte[] GetIp4()
	{
		return this.Ip4;
	}

	public synchronized String GetIpStr()
	{
		String ip = Integer.toUnsignedString(0xff & this.Ip4[0]);
		ip += "." + Integer.toUnsignedString(0xff & this.Ip4[1]);
		ip += "." + Integer.toUnsignedString(0xff & this.Ip4[2]);
		ip += "." + Integer.toUnsignedString(0xff & this.Ip4[3]);
		return ip;
	}

	public synchronized boolean SetVersion(byte[] ver)
	{
		this.Version = ver;
		return true;
	}

	public synchronized byte[] GetVersion()
	{
		return this.Version;
	}

	public synchronized String GetVersionStr()
	{
		String ver = Integer.toUnsignedString(0xff & this.Version[0]);
		ver += "." + Integer.toUnsignedString(0xff & this.Version[1]);
		ver += "." + Integer.toUnsignedString(0xff & this.Version[2]);
		ver += "." + Integer.toUnsignedString(0xff & this.Version[3]);
		return ver;
	}
}
