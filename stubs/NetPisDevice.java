// Stand-in for one NetPis device (DCP, EHP, AMP, ...) on the train network; not part of the tool.
// It sends inspection packs to the tool and takes downloads into an image file, acking each block.
// Run against the built classes: java -cp target/classes stubs/NetPisDevice.java TYPE ID VERSION TOOL_IP IMAGE_FILE
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetPisDevice
{
	public static void main(String[] args) throws Exception
	{
		int type = Integer.parseInt(args[0]);
		int id = Integer.parseInt(args[1]);
		String[] ver = args[2].split("\\.");
		InetAddress tool_ip = InetAddress.getByName(args[3]);
		RandomAccessFile image = new RandomAccessFile(args[4], "rw");
		image.setLength(0);

		// own IP: the address this host sends to the tool from
		DatagramSocket inspection_socket = new DatagramSocket();
		inspection_socket.connect(tool_ip, 0xC3E8);
		byte[] own_ip4 = inspection_socket.getLocalAddress().getAddress();
		inspection_socket.disconnect();

		// inspection pack every second, version at the offset the tool reads for this type
		byte[] inspection = new byte[32];
		int ver_offset = (type == ProtocolNetPis.DEVTYPE_DCP) ? 14 : (type == ProtocolNetPis.DEVTYPE_EHP) ? 4 : 3;
		for(int i = 0; i < 4; ++i)
		{
			inspection[ver_offset + i] = (byte)Integer.parseInt(ver[i]);
		}
		ProtocolNetPis inspection_prtcl = new ProtocolNetPis(type, id, own_ip4, 0xFF, 0xFF, tool_ip.getAddress());
		byte[] inspection_pack = new byte[64];
		int inspection_len = inspection_prtcl.GetSendPack(inspection_pack, ProtocolNetPis.KW_INSPECTION, inspection, inspection.length);
		new Thread(() ->
		{
			while(true)
			{
				try
				{
					inspection_socket.send(new DatagramPacket(inspection_pack, inspection_len, tool_ip, 0xC3E8));
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();

		// download packs: write each block into the image, ack it to the sender
		DatagramSocket download_socket = new DatagramSocket(0xDD18);
		byte[] buf = new byte[1500];
		while(true)
		{
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			download_socket.receive(packet);
			ProtocolNetPis rp = new ProtocolNetPis(buf, packet.getLength());
			int kw = rp.GetKeyword();
			if((kw != ProtocolNetPis.KW_DOWNLOAD_APP && kw != ProtocolNetPis.KW_DOWNLOAD_DING) || rp.GetDestType() != type || (rp.GetDestId() != id && rp.GetDestId() != 0xFF))
			{
				continue;
			}
			byte[] dbuf = rp.GetDataBuf();
			int blocks = (Byte.toUnsignedInt(dbuf[0]) << 8) + Byte.toUnsignedInt(dbuf[1]);
			int block_num = (Byte.toUnsignedInt(dbuf[2]) << 8) + Byte.toUnsignedInt(dbuf[3]);
			if(block_num < blocks)
			{
				image.seek(block_num * 1024L);
				image.write(dbuf, 4, 1024);
			}
			System.out.println((kw == ProtocolNetPis.KW_DOWNLOAD_APP ? "APP" : "Ding") + " block " + block_num + " of " + blocks);

			ProtocolNetPis ack_prtcl = new ProtocolNetPis(type, id, own_ip4, rp.GetSrcType(), rp.GetSrcId(), packet.getAddress().getAddress());
			byte[] ack_pack = new byte[32];
			int ack_len = ack_prtcl.GetSendPack(ack_pack, kw + 1, new byte[]{dbuf[0], dbuf[1], dbuf[2], dbuf[3]}, 4);
			download_socket.send(new DatagramPacket(ack_pack, ack_len, packet.getAddress(), 0xDD18));
		}
	}
}
