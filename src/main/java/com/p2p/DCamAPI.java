/*
 * Loads two native libraries when the class is initialised, declares native calls that mostly take
 * an int session handle, and defines the integer result codes. Incoming data reaches Java through
 * three public callback methods. Each one passes the buffer, its length and its serial number on
 * to every IDataFromCam listener in one shared list. Listeners join through regIDataListener and
 * leave through unregIDataListener. All of these paths lock the same list, so a callback never
 * walks a list that is half changed, and a listener only gets buffers that arrive after it has
 * been registered.
 */
package com.p2p;

import java.util.LinkedList;

public class DCamAPI
{
	/**
	 * Zero means success; every failure code below is negative, grouped in three ranges that start
	 * at -1, -501 and -5001.
	 */
	public static final int ERR_DCAM_SUCCESSFUL 				= 0;

	public static final int ERR_DCAM_NOT_INITIALIZED 			= -1;
	public static final int ERR_DCAM_ALREADY_INITIALIZED 		= -2;
	public static final int ERR_DCAM_TIME_OUT 					= -3;
	public static final int ERR_DCAM_INVALID_ID 				= -4;
	public static final int ERR_DCAM_INVALID_PARAMETER 			= -5;
	public static final int ERR_DCAM_DEVICE_NOT_ONLINE 			= -6;
	public static final int ERR_DCAM_FAIL_TO_RESOLVE_NAME       = -7;
	public static final int ERR_DCAM_INVALID_PREFIX             = -8;
	public static final int ERR_DCAM_ID_OUT_OF_DATE             = -9;
	public static final int ERR_DCAM_NO_RELAY_SERVER_AVAILABLE	= -10;
	public static final int ERR_DCAM_INVALID_SESSION_HANDLE		= -11;
	public static final int ERR_DCAM_SESSION_CLOSED_REMOTE		= -12;
	public static final int ERR_DCAM_SESSION_CLOSED_TIMEOUT		= -13;
	public static final int ERR_DCAM_SESSION_CLOSED_CALLED		= -14;
	public static final int ERR_DCAM_REMOTE_SITE_BUFFER_FULL	= -15;
	public static final int ERR_DCAM_USER_LISTEN_BREAK			= -16;
	public static final int ERR_DCAM_MAX_SESSION				= -17;
	public static final int ERR_DCAM_UDP_PORT_BIND_FAILED		= -18;
	public static final int ERR_DCAM_USER_CONNECT_BREAK         = -19;
	public static final int ERR_DCAM_SESSION_CLOSED_INSUFFICIENT_MEMORY = -20;

	public static final int ERR_DCAM_FAIL_CREATE_THREAD			= -501;
	public static final int ERR_DCAM_REACH_MAX_CONN_NUM			= -502;
	public static final int ERR_DCAM_WRONG_PASSWORD				= -503;
	public static final int ERR_DCAM_RECV_DATA_NOT_READY		= -504;

	public static final int ER_ANDROID_NULL						= -5001;

	public static final byte DATATYPE_VIDEO = 0;
	public static final byte DATATYPE_AUDIO = 1;

	public static int ms_verAPI = 0;
	
	/**
	 * Raw list of IDataFromCam listeners that also serves as the lock object, so every read and
	 * change of it happens inside synchronized(m_listener).
	 */
	private LinkedList m_listener = new LinkedList();

	static{
		// Runs once, when the class is initialised; a failed load is only printed, so the class
		// still loads, and the native methods then throw UnsatisfiedLinkError when called.
		try{
			System.loadLibrary("PPPP_API");
			System.loadLibrary("pptest");
		}catch (UnsatisfiedLinkError e){
			System.out.println("loadLibrary DCamAPIs lib," + e.getMessage());
		}
	}

	/**
	 * These declarations have no Java bodies; their code must come from the native libraries
	 * loaded above.
	 */
	public native int DCAM_SendIOCtrl2(int session_handle, int type, byte[] ioctrl, int len);
	public native int TALVENO_LiB_checkStatus(int handle);
    public native int TALVENO_LibStartSpeak(int handle ,short type);
    public native int TALVENO_LibSendTalkData(int handle, byte[] data, int offset, int len,int framerate, int chn);
    public native int TALVENO_LibStopSpeak(int handle);
    public native int TALVENO_LiBSetWifi(int handle, int mode, String ssid, String password,int auth);
    public native int TALVENO_LiBListWifi(int handle);
    public native int TALVENO_LiBSetDevParameter(int handle, int high_wifi,byte color,byte flip,byte audio_mode,byte indicator,byte reserve);
    public native int TALVENO_LiBGetDevParameter(int handle,int high_wifi);
    public native int TALVENO_LiBSetDevPassword(int handle, String oldPasswd, String newPasswd);
    public native int TALVENO_LiBSetDeviceAutoUpdate(int handle, String Url);
    public native int TALVENO_LiBSetTimeFromPhone(int handle, int year, int month, int day, int hour, int minute,int second,int mills);
    public native int TALVENO_LibSethandle(int handle);
    public native int TALVENO_testsend();
    public native int TALVENO_LiBGetBookingCleanTime(int handle);
    public native int TALVENO_LiBGetChargeType(int handle);
    public native int TALVENO_LiBBookingCleanTime(int handle,int trigerTime,byte[] mode, byte[] enable, int cleanspeed, int waterlevel,int power_on,int repeattype,int week, int speakervol, int reserve);
    public native int TALVENO_LiBGetSysVer(int handle);
    public native int TALVENO_LiBInquireMachineVersion(int handle);
    public native int TALVENO_LiBInquireDeviceAutoUpdateStatus(int handle);
    public native int TALVENO_LiBStartRecord(int handle);
    public native int TALVENO_LiBSetTimeZone(int handle, int nTimeZone);
    public native int TALVENO_LiBInquireLockPSW(int handle);
    public native int TALVENO_LiBChangeLockPassword(int handle,String old, String newpsw);
    public native int TALVENO_LiBCreateLockPassword(int handle,String openpsw);
    public native int TALVENO_LiBChangeAPPassword(int handle,String old, String newpsw);
    public native int TALVENO_LiBOpenDoor(int handle, String newpsw);
    public native int TALVENO_LiBGetBatteryCapacity(int handle);
    public native int TALVENO_LiBFormartSDCart(int handle);
    public native int TALVENO_LiBGetAlarmAudioFlags(int handle);
    public native int TALVENO_LiBSetAlarmAudioFlags(int handle, int flag);
    public native int TALVENO_LiBSetAlarm(int handle, int value);
    public native int TALVENO_LiBSetDevMDStatus(int handle, int eabletask, int suppresstime, int sensitivity);
    public native int TALVENO_LiBGetDevMDStatus(int handle);
    public native int TALVENO_LiBGetEtc2(int handle);
    public native int TALVENO_LiBGetAlarm(int handle);
    public native int TALVENO_LiBPtzCommand(int handle, byte command, int startAngle, int stopAngle, int speed);
    public native int TALVENO_LiBGetStatus(int handle,int value1,byte value2);
    public native int TALVENO_LiBRecordFilesList(int handle,int[] year,int[] mon);
    public native int TALVENO_LibDowloadRecordFile(int handle,int count,int starttime,int stoptime,int timezone,int channel,int year,int mon);
    public native int TALVENO_LibPlaybackRecordFileControl(int handle,int reserverd,int command, int[] info);
	public native int TALVENO_Lib_Init(int isInitedLibrary, byte[] dev_id);
	public native int TALVENO_LibConnect(int session_handle, int isHavePasswd,
								  byte[] name, int isHaveAPIver, byte[] APIver, int APIver_len, int Timeout);
	public native int TALVENO_LibDisconnect(int session_handle,int arg);
	public native SEARCH_RESP[] TALVENO_LibSearchData(int session_handle);
	public native int TALVENO_LibStopVideo(int back_handle);
	public native int TALVENO_LibOpenAudio(int handle);
	public native int TALVENO_LibStopAudio(int handle);
	public native int TALVENO_LibOpenVideo(int handle);
	public native void TALVENO_Lib_set_cb(int backhandle, int iScreenfrm);

	// Callback methods, forwarded to all registered listeners.
	public void OnCallbackAVData(int nCodecID, byte[] data, int length, int serial) {
		// Listeners run in registration order while the lock is held, so a register or unregister
		// call from another thread waits until every listener has returned; each listener's int
		// result is ignored.
		synchronized(m_listener) {
			for(int i=0; i<m_listener.size(); i++) {
				((IDataFromCam)m_listener.get(i)).OnCallbackAVData(nCodecID, data, length, serial);
			}
		}
	}
	
	public int OnCallbackVData(byte datatype, byte[] data, int length, int serial) {
		synchronized(m_listener) {
			for(int i=0; i<m_listener.size(); i++) {
				((IDataFromCam)m_listener.get(i)).OnCallbackVData(datatype, data, length, serial);
			}

			// Always returns 0, whatever the listeners return.
			return 0;
		}
	}

	/**
	 * Same fan-out as above, but no codec ID or type byte is passed along.
	 */
	public void OnCallbackIOData(byte[] data, int length, int serial) {
		synchronized(m_listener) {
			for(int i=0; i<m_listener.size(); i++) {
				((IDataFromCam)m_listener.get(i)).OnCallbackIOData(data, length, serial);
			}
		}

	}
	
	public void regIDataListener(IDataFromCam obj) {
		synchronized(m_listener) {
			// Null and duplicates are ignored; contains compares with equals, so an object equal
			// to one already registered is skipped too.
			if(obj!=null && !m_listener.contains(obj))
				m_listener.addLast(obj);
		}
	}
	
	/**
	 * A null argument or an empty list returns at once without scanning.
	 */
	public void unregIDataListener(IDataFromCam obj) {
		synchronized(m_listener) {
			if(obj!=null && !m_listener.isEmpty()) {
				// Removal compares by identity (==) rather than equals, and the break stops after
				// the first match, so the index never runs past the shortened list.
				for(int i=0; i<m_listener.size(); i++) {
					if(m_listener.get(i)==obj) {
						m_listener.remove(i);
						break;
					}
				}		
			}
		}
	}
}
