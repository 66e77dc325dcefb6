/*
 * Callback interface with three methods, each of which receives a buffer, its length and a serial
 * number.
 */
package com.p2p;

public interface IDataFromCam {

	public int OnCallbackVData(byte format, byte[] data, int length, int serialnum);

	public int OnCallbackAVData(int nCodecID, byte[] data, int length, int serial);

	public int OnCallbackIOData(byte[] data, int length, int serial);

}
