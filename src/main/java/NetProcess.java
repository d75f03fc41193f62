/*
 * Runs the UDP side of the tool. Connect opens the control and download sockets and starts two
 * receive threads plus a send-job thread, all looping while ConnectFlag is true. The control
 * thread marks App.TargetDev online and records its address and version when a matching inspection
 * packet arrives. A download splits a file into 1024-byte blocks. In single mode the job thread
 * sends one block per acknowledgement, which the download receive thread stores in the job's
 * BlockNumAck and AckFlag; in multiple mode it sends blocks on a timer without waiting. Connect
 * must run before any Download call, since it creates the job object.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class NetProcess 
{
	final int PORT_TEST_L			= 15200;
	final int PORT_TEST_R			= 15201;

	/**
	 * The _L ports are the ones this class binds; of the _R ports, only PORT_DOWNLOAD_SND_R is
	 * used, as the download destination port.
	 */
	final int PORT_CTRL_SND_L		= 0xC3E7;
	final int PORT_CTRL_SND_R		= 0xC3E7;
	final int PORT_CTRL_RCV_L		= 0xC3E8;
	final int PORT_CTRL_RCV_R		= 0xC3E7;

	final int PORT_BRDCST_SND_L		= 0xC7CF;
	final int PORT_BRDCST_SND_R		= 0xC7D0;
	final int PORT_BRDCST_RCV_L		= 0xC7D0;
	final int PORT_BRDCST_RCV_R		= 0xC7CF;
	
	final int PORT_TALK_SND_L		= 0xCBB7;
	final int PORT_TALK_SND_R		= 0xCBB8;
	final int PORT_TALK_RCV_L		= 0xCBB8;
	final int PORT_TALK_RCV_R		= 0xCBB7;
	
	final int PORT_PLAYCLK_SND_L	= 0xCF9F;
	final int PORT_PLAYCLK_SND_R	= 0xCFA0;
	final int PORT_PLAYCLK_RCV_L	= 0xCFA0;
	final int PORT_PLAYCLK_RCV_R	= 0xCF9F;

	final int PORT_DOWNLOAD_SND_L	= 0xDD19;
	final int PORT_DOWNLOAD_SND_R	= 0xDD18;
	final int PORT_DOWNLOAD_RCV_L	= 0xDD18;
	final int PORT_DOWNLOAD_RCV_R	= 0xDD19;


	AppDtNetPis App;
	
	/**
	 * Shared stop signal for all three worker threads; each loop checks it once per pass.
	 */
	boolean ConnectFlag;
	InetAddress LocalIp;
	
	ThreadControlReceive ThreadControlRecv;
	DatagramSocket DgSocketControlRcv;
	DatagramSocket DgSocketControlSnd;
	ProtocolNetPis Protocol;

	ThreadDownloadReceive ThreadDownloadRecv;
	DatagramSocket DgSocketDownloadRcv;
	DatagramSocket DgSocketDownloadSnd;
	RunDownloadSendJob DownloadJob;
	
	public NetProcess(AppDtNetPis app)
	{
		App = app;
		this.ConnectFlag = false;
		
		try 
		{
			// Its raw bytes later go into every outgoing protocol header as the source address.
			LocalIp = InetAddress.getLocalHost();
			System.out.println("Local IP is: " + LocalIp.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	public boolean Connect()
	{
		try 
		{			
			// Set before the threads start, because each thread's loop ends at once while the flag
			// is false.
			this.ConnectFlag = true;

			// udp sockets
			DgSocketControlSnd = new DatagramSocket(PORT_CTRL_SND_L);
			DgSocketControlRcv = new DatagramSocket(PORT_CTRL_RCV_L);

			// receive thread
			this.ThreadControlRecv = new ThreadControlReceive();
			this.ThreadControlRecv.start();	

			// protocol object
			this.Protocol = new ProtocolNetPis(this.App.DevType, this.App.DevId, this.LocalIp.getAddress());


			DgSocketDownloadSnd = new DatagramSocket(PORT_DOWNLOAD_SND_L);
			DgSocketDownloadRcv = new DatagramSocket(PORT_DOWNLOAD_RCV_L);

			// receive thread
			this.ThreadDownloadRecv = new ThreadDownloadReceive();
			this.ThreadDownloadRecv.start();	

			// start download job thread
			this.DownloadJob = new RunDownloadSendJob();
			// The job thread checks Started about every millisecond, so it idles until Start is
			// called.
			new Thread(DownloadJob).start();

		} 
		catch (SocketException e) 
		{
			// A bind failure, such as a port already in use, clears the flag and makes Connect
			// return false; threads already started end their loop at their next check.
			e.printStackTrace();
			this.ConnectFlag = false;
		}

		return this.ConnectFlag;
	}
	
	public boolean Disconnect()
	{
		boolean result = false;
		if(this.ConnectFlag == true)
		{
			// The flag is cleared before the sockets close. A receive blocked in a thread then
			// throws, the loop prints it, sees the cleared flag and ends.
			this.ConnectFlag = false;
			DgSocketControlSnd.close();
			DgSocketControlRcv.close();
			DgSocketDownloadSnd.close();
			DgSocketDownloadRcv.close();
			result = true;
		}
		return result; 
	}
	
	public boolean isConnected()
	{
		return this.ConnectFlag;
	}
	
	public String getLocalIpStr()
	{		
		return this.LocalIp.getHostAddress();
	}
	
	public boolean DownloadStart(File f, boolean multiple)
	{
		// Returns false if a download is already running; the file is sent under the app keyword.
		return this.DownloadJob.Start(f, multiple, "app");
	}

	public boolean DownloadDingStart(File f)
	{
		// Same path under the ding keyword, always in single mode, so every block waits for an
		// acknowledgement.
		return this.DownloadJob.Start(f, false, "ding");
	}

	public boolean DownloadGetStarted()
	{
		return this.DownloadJob.Started;
	}

	public int DownloadGetBlocks()
	{
		return this.DownloadJob.Blocks;
	}

	public int DownloadGetBlockNum()
	{
		return this.DownloadJob.BlockNum;
	}

	public String DownloadGetContentType()
	{
		return this.DownloadJob.ContentType;
	}

	private class ThreadControlReceive extends Thread
	{
		public void run()
		{
			while(ConnectFlag)
			{
				try 
				{					
					// A 1 ms pause per pass; the receive call itself blocks until a datagram
					// arrives.
					Thread.sleep(1);
				} catch (InterruptedException e) 
				{	
					e.printStackTrace();
				}

				try
				{
					// Exceptions are printed and the loop carries on, so one bad packet does not
					// end the thread.
					ControlRecv();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
			
		private void ControlRecv() throws Exception
		{	
			// The same 1280-byte size that SendPack builds outgoing packets into; a longer
			// datagram is cut to this size.
			byte[] buf = new byte[1280];

			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			DgSocketControlRcv.receive(packet);

			int len = packet.getLength();
			ProtocolNetPis rp = new ProtocolNetPis(buf, len);

			int kw = rp.GetKeyword();
			int type = rp.GetSrcType();
			int id = rp.GetSrcId();
			byte[] dbuf = rp.GetDataBuf();

			Device dev = App.TargetDev;

			// Only inspection packets whose source type and id equal the target device's are used;
			// others are dropped.
			if(kw == ProtocolNetPis.KW_INSPECTION && type == dev.GetType() && id == dev.GetId())
			{
				dev.SetState(Device.STATE_ONLINE);
				dev.SetIp4(rp.GetSrcIp4());

				// version bytes sit at a different offset for each device type
				if(type == ProtocolNetPis.DEVTYPE_DCP)
				{

					// For DCP these are data bytes 14 to 17. A source type outside the three
					// handled here still goes online but keeps its old version.
					byte[] ver = new byte[4];
					ver[0] = dbuf[14];
					ver[1] = dbuf[15];
					ver[2] = dbuf[16];
					ver[3] = dbuf[17];
					dev.SetVersion(ver);

				}
				else if(type == ProtocolNetPis.DEVTYPE_AMP)
				{
					byte[] ver = new byte[4];
					ver[0] = dbuf[3];
					ver[1] = dbuf[4];
					ver[2] = dbuf[5];
					ver[3] = dbuf[6];
					dev.SetVersion(ver);
				}
				else if(type == ProtocolNetPis.DEVTYPE_EHP)
				{
					byte[] ver = new byte[4];
					ver[0] = dbuf[4];
					ver[1] = dbuf[5];
					ver[2] = dbuf[6];
					ver[3] = dbuf[7];
					dev.SetVersion(ver);
				}
			}


		}
	}

	private class ThreadDownloadReceive extends Thread
	{
		public void run()
		{
			while(ConnectFlag)
			{
				try 
				{					
					Thread.sleep(1);
				} catch (InterruptedException e) 
				{	
					e.printStackTrace();
				}

				try
				{
					DownloadRecv();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		void DownloadRecv() throws IOException
		{	
			byte[] buf = new byte[1280];
			
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			DgSocketDownloadRcv.receive(packet);
			
			int len = packet.getLength();
			ProtocolNetPis rp = new ProtocolNetPis(buf, len);
			
			int kw = rp.GetKeyword();
			int type = rp.GetSrcType();
			int id = rp.GetSrcId();
			byte[] dbuf = rp.GetDataBuf();

			Device dev = App.TargetDev;

			// Either ack keyword is accepted, whichever content type is being sent, as long as the
			// source matches the target device.
			if((kw == ProtocolNetPis.KW_DOWNLOAD_APP_ACK || kw == ProtocolNetPis.KW_DOWNLOAD_DING_ACK) 
					&& type == dev.GetType() && id == dev.GetId())
			{
				// The first two data bytes hold the total block count, big-endian: bytes 00 03
				// give 3.
				int blocks = (Byte.toUnsignedInt(dbuf[0]) << 8) + Byte.toUnsignedInt(dbuf[1]);
				// An ack carrying a different block count is ignored, so it cannot advance the
				// current transfer.
				if(blocks == DownloadJob.Blocks )
				{
					DownloadJob.BlockNumAck = (Byte.toUnsignedInt(dbuf[2]) << 8) + Byte.toUnsignedInt(dbuf[3]);
					// BlockNumAck is written before the flag is raised, so the job thread, which
					// polls AckFlag, compares against the new number.
					DownloadJob.SetAckFlag(true);
				}
			}
		}
	}

	/**
	 * Sends the file block by block. Start prepares it from the caller's thread; Downloading or
	 * DownloadingMultiple then run on this thread once per pass while Started is true.
	 */
	private class RunDownloadSendJob implements Runnable
	{
		FileInputStream FileStrm;
		/**
		 * Total block count, carried in every packet's first two data bytes.
		 */
		int Blocks;
		/**
		 * Number of the block last sent; block 0 holds the first 1024 file bytes.
		 */
		int BlockNum;
		int BlockNumAck;
		/**
		 * Raised by the download receive thread when a matching ack arrives; cleared before each
		 * send in single mode.
		 */
		boolean AckFlag;
		boolean Started;
		/**
		 * Failed acknowledgements counted over the whole transfer; a successful ack does not reset
		 * it.
		 */
		int Retry;
		/**
		 * When true, blocks go to id 0xff at a broadcast address with no waiting for acks.
		 */
		boolean Multiple;
		String ContentType; 	// app, ding

		public RunDownloadSendJob()
		{
			this.AckFlag = false;
			this.Started = false;
			this.Multiple = false;
			this.ContentType = "app";
		}

		public void run()
		{
			while(ConnectFlag)
			{
				try 
				{					
					Thread.sleep(1);
				} catch (InterruptedException e) 
				{	
					e.printStackTrace();
				}

				if(this.Started == true)
				{
					if(this.Multiple == true)
					{
						DownloadingMultiple();
					}
					else
					{
						Downloading();
					}
				}
			}
		}

		public boolean Start(File f, boolean multiple, String content_type)
		{
			// A second start while one runs is refused and returns false.
			if(this.Started == true)
			{
				System.out.println("Download job had started.");
				return false;
			}
			
			try 
			{
				this.FileStrm = new FileInputStream(f);
				// One block per whole 1024 bytes, plus one. A 2048-byte file gives 2 + 1 = 3; a
				// 2000-byte file gives 1 + 1 = 2.
				this.Blocks = ((int)(f.length() / 1024)) + 1;
				this.BlockNum = 0;
				this.BlockNumAck = 0;
				this.Retry = 0;
				this.Multiple = multiple;
				this.ContentType = content_type;

				System.out.println("Download Start.  Blocks = " + this.Blocks);

				// send start pack
				SendPack();

				// Block 0 has just gone out from the caller's thread. After a 1 s pause, setting
				// Started hands over to the job thread, whose first single-mode pass waits for the
				// ack of this block.
				Sleep(1000);
				
				// start job
				this.Started = true;
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			
			return true;
		}

		public boolean GetAckFlag()
		{
			return this.AckFlag;
		}

		public synchronized boolean SetAckFlag(boolean flag)
		{
			this.AckFlag = flag;
			return true;
		}

		void Stop()
		{
			// The 5 s pause comes before Started is cleared, so a new Start is refused until it
			// ends.
			Sleep(5000);
			
			this.Started = false;
			this.Blocks = 0;
			this.BlockNum = 0;
			this.BlockNumAck = 0;
			this.Retry = 0;
			
			try 
			{
				this.FileStrm.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		/**
		 * One step of an acknowledged transfer: wait for the ack of the block just sent, then
		 * either send the next block or restart from block 0.
		 */
		void Downloading()
		{
			int timer = 0;

			// Polls up to 100 times at 10 ms, so it waits about one second per ack.
			while(this.AckFlag == false && timer < 100)
			{
				++timer;
				Sleep(10);
			}

			if(this.AckFlag == false)
			{
				// A missed or mismatched ack restarts from block 0, which SendPack treats as a
				// rewind to the start of the file.
				++this.Retry;
				this.BlockNum = 0;
				System.out.println("Downloading: AckFlag = " + this.AckFlag);
			}
			else if(this.BlockNum != this.BlockNumAck)
			{
				++this.Retry;
				this.BlockNum = 0;
				System.out.println("Downloading: BlockNum != BlockNumAck");
			}
			else 
			{
				++this.BlockNum;
			}

			// The ninth failure ends the transfer. BlockNum passes Blocks only after the ack of
			// block number Blocks, so a 3-block file sends blocks 0 to 3.
			if(this.Retry > 8)
			{
				Stop();
			}
			else if(this.BlockNum > this.Blocks)
			{			
				Stop();
			}
			else
			{
				// Clearing the flag before sending keeps an ack for the previous block from being
				// taken for the new one.
				SetAckFlag(false);
				SendPack();			
			}
		}

		void DownloadingMultiple()
		{
			// Start already sent block 0, so the first pass sends block 1. Blocks then go out
			// about every 100 ms until BlockNum passes Blocks.
			++this.BlockNum;
			if(this.BlockNum <= this.Blocks)
			{
				SendPack();
			}
			else
			{
				Stop();
			}

			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}			
		}

		void SendPack()
		{
			// Builds one download packet for the current BlockNum and sends it.
			Device dev = App.TargetDev;
		
			ProtocolNetPis prtcl;
			// In multiple mode the header names id 0xff and a broadcast address instead of the
			// target's own id and address.
			if(this.Multiple == true)
			{
				byte[] bc_ip4 = {(byte)192, (byte)168, (byte)101, (byte)255};
				prtcl = new ProtocolNetPis(App.DevType, App.DevId, LocalIp.getAddress(), dev.GetType(), 0xff, bc_ip4);
			}
			else
			{
				prtcl = new ProtocolNetPis(App.DevType, App.DevId, LocalIp.getAddress(), dev.GetType(), dev.GetId(), dev.GetIp4());
			}

			// Bytes that read does not fill stay zero, so a short last block is padded with zeros.
			byte[] bin_buf = new byte[1024];

			try 
			{
				// block 0 is the file's start, also when a retry restarts the download
				if(this.BlockNum == 0)
					this.FileStrm.getChannel().position(0);
				// Each call reads the next 1024 bytes, so the blocks go out in file order.
				this.FileStrm.read(bin_buf);
			} catch (IOException e) 
			{
				e.printStackTrace();
			}

			// Data layout: Blocks high byte, Blocks low byte, BlockNum high byte, BlockNum low
			// byte, then 1024 file bytes; for example, block 2 of 3 starts 00 03 00 02.
			byte[] da_buf = new byte[1028];	
			da_buf[0] = (byte)(this.Blocks >> 8);
			da_buf[1] = (byte)this.Blocks;
			da_buf[2] = (byte)(this.BlockNum >> 8);
			da_buf[3] = (byte)this.BlockNum;
			System.arraycopy(bin_buf, 0, da_buf, 4, 1024);

			byte[] pack_buf = new byte[1280];		

			int kw;
			// Any content type other than app or ding falls back to the app keyword.
			if(ContentType.equals("app"))
				kw = ProtocolNetPis.KW_DOWNLOAD_APP;
			else if (ContentType.equals("ding"))
				kw = ProtocolNetPis.KW_DOWNLOAD_DING;
			else
				kw = ProtocolNetPis.KW_DOWNLOAD_APP;
			
			int pack_len = prtcl.GetSendPack(pack_buf, kw, da_buf, da_buf.length);
			
			try 
			{				
				// The datagram goes to the address in the netpis.broadcast system property, by
				// default the all-hosts broadcast address, in both modes; the device address
				// appears only in the protocol header.
				DatagramPacket dgPacket = new DatagramPacket(pack_buf, pack_len,InetAddress.getByName(System.getProperty("netpis.broadcast", "255.255.255.255")), PORT_DOWNLOAD_SND_R);
				DgSocketDownloadSnd.send(dgPacket);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses the calling thread, printing and swallowing any interruption; used by the job's
	 * waits.
	 */
	void Sleep(int ms)
	{
		try 
		{
			Thread.sleep(ms);
		} catch (InterruptedException e1) 
		{
			e1.printStackTrace();
		}
	}
}
