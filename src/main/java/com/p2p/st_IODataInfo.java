/*
 * Reads a little-endian IO-control header at an offset, taking a 2-byte type and a 2-byte size,
 * each from 0 to 65535.
 */
package com.p2p;

public class st_IODataInfo
{
	public static final int LEN_HEAD = 16;

	int 	nIOCtrlType = 0;
	int 	nIOCtrlDataSize = 0;
	
	private void reset() {
		nIOCtrlType = 0;
		nIOCtrlDataSize = 0;
	}

	public int getDataSize() {
		return nIOCtrlDataSize;
	}

	public int getIOCtrlType() {
		return nIOCtrlType;
	}
	
	public void setData(byte[] data, int offset) {
		// The whole 16-byte header must fit after offset, even though only its first four bytes
		// are read; otherwise both fields are reset to zero.
		if(data!=null && data.length>=offset+LEN_HEAD) {
			nIOCtrlType = ((data[offset+1]&0xFF)<<8) | (data[offset+0]&0xFF);
			nIOCtrlDataSize = ((data[offset+3]&0xFF)<<8) | (data[offset+2]&0xFF);
		}  else
			reset();
	}
}
