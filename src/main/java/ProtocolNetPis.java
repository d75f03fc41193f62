/**
 * Builds and parses network messages made of a fixed 21-byte header followed by up to 1280 data
 * bytes, addressed by train, device type, id and IPv4 address. The two send-side constructors
 * store the addressing and encode it into HeadsBuf through MakeHeads. GetSendPack and
 * GetSendBroadcastPack then re-encode the header with the chosen keyword and data length, and copy
 * it, followed by the data, into the caller's buffer. The parsing constructor goes the other way:
 * it copies a received packet and decodes each header field from HeadsBuf. Multi-byte integers are
 * little-endian, and IPv4 addresses are written last octet first.
 */
public class ProtocolNetPis {
	/**
	 * Byte layout: 0 head, 1-2 destination train, 3 type, 4 id, 5-8 IP, then 9-16 the same fields
	 * for the source, 17-18 keyword, 19-20 data length.
	 */
	public static final int HEADS_LEN = 21;			//报文头长度
	public static final int DATA_LEN_MAX = 1280;	//Data长度最大值
	public static final int PACK_LEN_MAX = 1500;	//报文总长最大值
	
	//设备类型
	public static final int DEVTYPE_CC = 0x01;		//CC
	public static final int DEVTYPE_DCP = 0x02;		//DCP
	public static final int DEVTYPE_VIFU = 0x03;	//VIFU
	public static final int DEVTYPE_RECON = 0x04;	//重联设备
	public static final int DEVTYPE_RECORDER = 0x05;	//录音设备
	public static final int DEVTYPE_RESERVE = 0x06;	//预留
	public static final int DEVTYPE_DMP = 0x07;		//DMP
	public static final int DEVTYPE_EHP = 0x08;		//EHP
	public static final int DEVTYPE_CLED = 0x09;	//CLED
	public static final int DEVTYPE_LLED = 0x0A;	//LLED
	public static final int DEVTYPE_AMP = 0x0B;		//AMP
	public static final int DEVTYPE_SWITCH = 0x0C;	//交换机
	public static final int DEVTYPE_PTU = 0x0D;		//PTU乘务终端
	public static final int DEVTYPE_DCVC = 0x23;	//DCVC
	public static final int DEVTYPE_PCVC = 0x24;	//PCVC
	
	//Keyword
	public static final int KW_INSPECTION = 0x01;			//巡检
	public static final int KW_VOLUME = 0x02;				//音量
	public static final int KW_PLAYCLK = 0x03;				//播放钟
	public static final int KW_BROADCAST = 0x04;			//广播
	public static final int KW_TALK_DD = 0x05;				//通话（分机<->分机)
	public static final int KW_TALK_DC = 0x06;				//通话（分机<->CC)
	public static final int KW_TALK_TEST_LEFT = 0x2301;		//通话测试-左端
	public static final int KW_TALK_TEST_RIGHT = 0x2302;	//通话测试-右端
	
	public static final int KW_SELFTEST_CMD = 0x2311;		//设备自检命令
	public static final int KW_SELFTEST_STATE = 0x2312;		//自检中回复状态
	public static final int KW_SELFTEST_REPORT = 0x2313;	//自检结果上报
	
	public static final int KW_ALLDEV_UPDATE = 0x2321;		//设备升级
	
	public static final int KW_DOWNLOAD_APP = 0x2331;		//APP文件下载请求
	public static final int KW_DOWNLOAD_APP_ACK = 0x2332;	//APP文件下载回复
	public static final int KW_DOWNLOAD_DING = 0x2333;		//鼎信下载请求
	public static final int KW_DOWNLOAD_DING_ACK = 0x2334;	//鼎信下载回复
	
	public static final String DIRECTION_SND = "Direction_Snd";
	public static final String DIRECTION_RCV = "Direction_Rcv";
	
	//=====================================================================
	//								变量
	//=====================================================================
	//报文头部
	byte Head;			//报头
	int DestTrainId;	//目标-列车
	int DestType;		//目标-设备类型
	int DestId;			//目标-ID
	byte DestIp4[];		//目标-IP地址
	int SrcTrainId;		//源-列车
	int SrcType;		//源-设备类型
	int SrcId;			//源-ID
	byte SrcIp4[];		//源-IP地址
	int Keyword;		//关键字
	int DataLen;		//数据Data长度
	
	/**
	 * Kept in step with the fields only by MakeHeads; changing a field without calling it leaves a
	 * stale header.
	 */
	byte HeadsBuf[] = new byte[HEADS_LEN];	//报文头部
	byte DataBuf[] = new byte[DATA_LEN_MAX];	//数据Data
	
	/**
	 * Filled only by the parsing constructor, holding the raw received bytes up to PackLen.
	 */
	byte PackBuf[] = new byte[PACK_LEN_MAX];	//报文总长
	int PackLen;
	
	MyLogger Log1;
	
	//=====================================================================
	//								函数
	//=====================================================================
	//构造函数3参数：源设备类型，源ID，源IP；目标为广播地址
	public ProtocolNetPis(int src_type, int src_id, byte[] src_ip4) {
		Head = 0x7E;
		DestTrainId = 0xFFFF;
		DestType = 0xFF;
		DestId = 0xFF;
		// The default destination is the subnet broadcast address, matching the all-ones train,
		// type and id above.
		DestIp4 = new byte[]{(byte) 192,(byte) 168,(byte)101,(byte) 255};
		
		SrcTrainId = 1;
		SrcType = src_type;
		SrcId = src_id;
		// The caller's array is stored as given, not copied, so later changes to it show up in the
		// next header built.
		SrcIp4 = src_ip4;
		Keyword = KW_INSPECTION;
		DataLen = 0;
		// Encodes the header now, so GetHeadsBuf is valid right after construction.
		MakeHeads();
		
		// Only this constructor creates Log1; after the other two constructors it stays null.
		Log1 = new MyLogger();
		Log1.PrintLn();
		Log1.PrintLn("New Protocol: ");
		Log1.Print("Destination IP is: ");
		Log1.PrintBuf(DestIp4);
		Log1.Print(" || ");
		Log1.PrintBufHex(DestIp4);
		Log1.PrintLn();
		Log1.Print("Source IP is: ");
		Log1.PrintBuf(SrcIp4);
		Log1.Print(" || ");
		Log1.PrintBufHex(SrcIp4);
		Log1.PrintLn();
		Log1.PrintLn();
	}
	
	//构造函数6参数：源设备类型，源ID，源IP，目标设备类型，目标ID，目标IP
	public ProtocolNetPis(int src_type, int src_id, byte[] src_ip4, int dest_type, int dest_id, byte[] dest_ip4) {
		Head = 0x7E;
		DestTrainId = 0xFFFF;
		DestType = dest_type;
		DestId = dest_id;
		DestIp4 = dest_ip4;
		
		SrcTrainId = 1;
		SrcType = src_type;
		SrcId = src_id;
		SrcIp4 = src_ip4;
		Keyword = KW_INSPECTION;
		DataLen = 0;
		MakeHeads();
	}
	
	//构造函数，解析一个收到的报文,拆解各字段内容
	public ProtocolNetPis(byte[] pack_buf, int pack_len) {
		// Every element of these arrays is overwritten by the decode below, with zeros where the
		// packet is shorter than the header.
		DestIp4	= new byte[]{(byte) 192,(byte) 168,(byte)101,(byte) 255};
		SrcIp4 = new byte[]{(byte) 192,(byte) 168,(byte)101,(byte)0xBB};
		// Clamps the copied length to 0..PACK_LEN_MAX and to the array actually given, so the
		// copies below cannot overrun; e.g. pack_len 2000 with a 1600-byte array gives 1500.
		if(pack_len > PACK_LEN_MAX)
			PackLen = PACK_LEN_MAX;
		else
			PackLen = pack_len;
		if(PackLen > pack_buf.length)
			PackLen = pack_buf.length;
		if(PackLen < 0)
			PackLen = 0;
		System.arraycopy(pack_buf, 0, PackBuf, 0, PackLen);
				
		// A packet shorter than 21 bytes fills only part of the header; the rest of HeadsBuf stays
		// zero, so the missing fields decode as 0.
		System.arraycopy(pack_buf, 0, HeadsBuf, 0, Math.min(PackLen, HEADS_LEN));
		// Data is whatever follows the header, capped at DATA_LEN_MAX: a 30-byte packet gives 9
		// bytes, a 10-byte one gives 0.
		int da_len = Math.min(Math.max(PackLen - HEADS_LEN, 0), DATA_LEN_MAX);
		if(da_len > 0)
			System.arraycopy(pack_buf, HEADS_LEN, DataBuf, 0, da_len);
		
		Head       = HeadsBuf[0];
		// Low byte first: bytes 0x01, 0x00 give train 1, and 0xFF, 0xFF give 0xFFFF.
		DestTrainId = Byte.toUnsignedInt(HeadsBuf[1]) + (Byte.toUnsignedInt(HeadsBuf[2])<<8);
		DestType    = Byte.toUnsignedInt(HeadsBuf[3]);
		DestId      = Byte.toUnsignedInt(HeadsBuf[4]);
		DestIp4[3]  = HeadsBuf[5];
		DestIp4[2]  = HeadsBuf[6];
		DestIp4[1]  = HeadsBuf[7];
		DestIp4[0]  = HeadsBuf[8];
		
		SrcTrainId  = Byte.toUnsignedInt(HeadsBuf[9]) + (Byte.toUnsignedInt(HeadsBuf[10])<<8);
		SrcType      = Byte.toUnsignedInt(HeadsBuf[11]);
		SrcId        = Byte.toUnsignedInt(HeadsBuf[12]);
		SrcIp4[3]    = HeadsBuf[13];
		SrcIp4[2]    = HeadsBuf[14];
		SrcIp4[1]    = HeadsBuf[15];
		SrcIp4[0]    = HeadsBuf[16];
		
		Keyword      = Byte.toUnsignedInt(HeadsBuf[17]) + (Byte.toUnsignedInt(HeadsBuf[18])<<8);
		DataLen      = Byte.toUnsignedInt(HeadsBuf[19]) + (Byte.toUnsignedInt(HeadsBuf[20])<<8);
		// The declared length counts only up to the bytes received; e.g. a header claiming 100 on
		// a 30-byte packet yields 9.
		if(DataLen > da_len)
			DataLen = da_len;
	}
	
	//报文头打包封装
	void MakeHeads() {
		HeadsBuf[0] = Head;
		// The byte cast keeps the low 8 bits and the shift supplies the high byte, so only 16 bits
		// of train id, keyword and length are sent; keyword 0x2311 becomes 0x11, 0x23.
		HeadsBuf[1] = (byte) DestTrainId;
		HeadsBuf[2] = (byte) (DestTrainId>>8);
		HeadsBuf[3] = (byte) DestType;
		HeadsBuf[4] = (byte) DestId;
		HeadsBuf[5] = DestIp4[3];
		HeadsBuf[6] = DestIp4[2];
		HeadsBuf[7] = DestIp4[1];
		HeadsBuf[8] = DestIp4[0];
		
		HeadsBuf[9] = (byte) SrcTrainId;
		HeadsBuf[10] = (byte) (SrcTrainId>>8);
		HeadsBuf[11] = (byte) (SrcType);
		HeadsBuf[12] = (byte) SrcId;
		HeadsBuf[13] = SrcIp4[3];
		HeadsBuf[14] = SrcIp4[2];
		HeadsBuf[15] = SrcIp4[1];
		HeadsBuf[16] = SrcIp4[0];
		
		HeadsBuf[17] = (byte) Keyword;
		HeadsBuf[18] = (byte) (Keyword>>8);
		HeadsBuf[19] = (byte) DataLen;
		HeadsBuf[20] = (byte) (DataLen>>8);		
	}
	
	/**
	 * Overwrites Keyword and DataLen, so after a send the getters report the last packet built.
	 */
	void MakeHeads(int kw, int da_len) {
		Keyword = kw;
		DataLen = da_len;
		MakeHeads();
	}
		
	//获得一个待发的报文(包括报头、数据data)，返回报文总长度(数据报长度不够，返回-1)
	//pack_buf:待填入报文的buf；kw:报头的关键字；da_buf:数据data；da_len:数据data长度
	public int GetSendPack(byte[] pack_buf, int kw, byte[] da_buf, int da_len) {
		// Only the caller's buffer size is checked; e.g. 100 data bytes need 121, and a 120-byte
		// buffer returns -1 with nothing written.
		int pack_len = da_len + HEADS_LEN;
		if(pack_buf.length < pack_len)
			return -1;
		
		MakeHeads(kw, da_len); 
		System.arraycopy(HeadsBuf, 0, pack_buf, 0, HEADS_LEN);
		System.arraycopy(da_buf, 0, pack_buf, HEADS_LEN, da_len);
		
		return pack_len;
	}
	
	//获得一个广播报文(包括报头、数据data)，返回报文总长度
	//pack_buf:待填入报文的buf；brd_type:广播类型
	//priority:优先级；da_buf:数据data(固定1024字节)
	public int GetSendBroadcastPack(byte[] pack_buf, int brd_type, int priority, byte[] da_buf) {
		// 1026 counts two leading bytes for broadcast type and priority plus 1024 data bytes, so
		// the result is always 1047; pack_buf must hold 1047 bytes and da_buf at least 1024, or
		// arraycopy throws.
		int da_len = 1026;
		
		int pack_len = da_len + HEADS_LEN;
		MakeHeads(KW_BROADCAST, da_len); 
		System.arraycopy(HeadsBuf, 0, pack_buf, 0, HEADS_LEN);	//报头
		// Type and priority keep only their low byte.
		pack_buf[HEADS_LEN] = (byte) brd_type;					//广播类型
		pack_buf[HEADS_LEN+1] = (byte) priority;		//优先级
		System.arraycopy(da_buf, 0, pack_buf, HEADS_LEN+2, 1024);	//数据data
		
		return pack_len;
	}
	
	//获取关键字参数
	public int GetKeyword() {
		return Keyword;
	}
	
	//获取源设备类型
	public int GetSrcType() {
		return  SrcType;
	}
	
	//获取源ID
	public int GetSrcId() {
		return  SrcId;
	}
	
	//获取源IP
	public byte[] GetSrcIp4() {
		// Returns the internal array, so writes by the caller change this object's source address.
		return  SrcIp4;
	}
	
	//获取目标设备类型
	public int GetDestType() {
		return  DestType;
	}
	
	//获取目标ID
	public int GetDestId() {
		return DestId;
	}
	
	//获取报文头buf
	public byte[] GetHeadsBuf() {
		// This is the live buffer, reflecting the last MakeHeads or parse.
		return HeadsBuf;
	}
	
	//获取报文头长度
	public int GetHeadsLen() {
		return HEADS_LEN;
	}
	
	//获取数据buf
	public byte[] GetDataBuf() {
		// Always the full 1280-byte buffer; GetDataLen gives how many of its bytes are valid.
		return DataBuf;
	}
	
	//获取数据buf长度
	public int GetDataLen() {
		return DataLen;
	}
}
