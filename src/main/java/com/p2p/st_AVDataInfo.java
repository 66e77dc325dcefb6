/*
 * Maps a 16-byte little-endian media header to fields and back: setData parses a header, the
 * getters widen the byte fields to unsigned values, and toBytes builds a header from the fields.
 */
package com.p2p;

import java.util.Arrays;

public class st_AVDataInfo
{
	public static final int LEN_HEAD = 16;

	int 	nCodecID = 0;
	byte	nOnlineNum = 0;
	byte	flag = 0;
	byte	nSizeSpeexPacket = 0;
	byte	nResolution = 0;
	byte	nStatus = 0;
	int 	nDataSize = 0;
	long	nTimeStamp = 0;
	
	public st_AVDataInfo() {
		
	}
	
	public st_AVDataInfo(int codecID, byte flag, byte szSpx) {
		nCodecID = codecID;
		this.flag = flag;
		nSizeSpeexPacket = szSpx;
	}

	private void reset() {
		nCodecID = 0;
		nOnlineNum = 0;
		flag = 0;
		nResolution = 0;
		nStatus = 0;
		nDataSize = 0;
		nTimeStamp = 0;
	}
	
	public int getCodecID() {
		return nCodecID;
	}
	
	public int getDataSize() {
		return nDataSize;
	}

	public int getFlag() {
		// Masking turns a stored byte of -1 into 255, so these byte getters return values from 0
		// to 255.
		return this.flag & 0xFF;
	}
	
	public int getOnlineNum() {
		return nOnlineNum & 0xFF;
	}
	
	public int getSizeSpeexPacket() {
		return nSizeSpeexPacket & 0xFF;
	}
	
	public int getResolution() {
		return nResolution & 0xFF;
	}
	
	public int getStatus() {
		return nStatus & 0xFF;
	}
	
	public long getTimeStamp() {
		return nTimeStamp;
	}
	
	public void setData(byte[] data) {
		// A null buffer or one shorter than 16 bytes clears the fields instead of throwing.
		if(data!=null && data.length>=LEN_HEAD) {
			// Layout: bytes 0-1 codec ID, 2 online count, 3 flag, 4 Speex packet size, 5
			// resolution, 6 status, 7 unread, 8-11 data size, 12-15 timestamp; e.g. data[0]=0x4E
			// and data[1]=0x01 give codec 0x014E = 334.
			nCodecID = ((data[1]&0xFF)<<8) | (data[0]&0xFF);
			nOnlineNum = data[2];
			flag = data[3];
			nSizeSpeexPacket = data[4];
			nResolution = data[5];
			nStatus = data[6];
			nDataSize = (data[8]&0xFF) | ((data[9]&0xFF)<<8) | 
						((data[10]&0xFF)<<16) | ((data[11]&0xFF)<<24);
			nTimeStamp = (data[12]&0xFF) | ((data[13]&0xFF)<<8) | 
						((data[14]&0xFF)<<16) | ((data[15]&0xFF)<<24);
		} else
			reset();
	}
	
	public void setDataSize(int size) {
		nDataSize = size;
	}
	
	public void setSizeSpeexPacket(int size) {
		// Keeps only the low 8 bits, so 300 is stored as 44.
		nSizeSpeexPacket = (byte)size;
	}
	
	public void setTimeStamp(long ts) {
		nTimeStamp = ts;
	}
	
	public byte[] toBytes() {
		byte[] info = new byte[LEN_HEAD];
		Arrays.fill(info, (byte)0);
		
		// Only codec ID, flag, Speex packet size, data size and timestamp are written; bytes 2 and
		// 5 to 7 stay zero, and any timestamp bits above 32 are dropped.
		info[0] = (byte) nCodecID;
		info[1] = (byte)(nCodecID>>>8);
		
		info[3] = flag;
		info[4] = nSizeSpeexPacket;
		
		info[8] = (byte)nDataSize;
		info[9] = (byte)(nDataSize>>>8);
		info[10] = (byte)(nDataSize>>>16);
		info[11] = (byte)(nDataSize>>>24);
		
		info[12] = (byte)nTimeStamp;
		info[13] = (byte)(nTimeStamp>>>8);
		info[14] = (byte)(nTimeStamp>>>16);
		info[15] = (byte)(nTimeStamp>>>24);
		
		return info;
	}
}
