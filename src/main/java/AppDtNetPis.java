/**
 * Entry point that sets the tool's own device type and id, then builds the network layer, the main
 * window and the target device record.
 */
public class AppDtNetPis 
{
	public NetProcess Net;
	public FrameMain FrameMain1;
	public int DevType;
	public int DevId;
	
	public Device TargetDev;

	public AppDtNetPis()
	{
		System.out.println("Hello Download Tool for NetPis!");
		this.DevType = 0x51;
		this.DevId = 0x01;
		this.Net = new NetProcess(this);
		this.FrameMain1 = new FrameMain(this);
		this.TargetDev = new Device();
	}
	
	public static void main(String[] args) 
	{
		new AppDtNetPis();
	}
}
