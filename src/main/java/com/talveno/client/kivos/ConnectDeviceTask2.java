/*
 * Runs off the UI thread to give the activity a session for one device id. While the device
 * manager reports the device not connected and a connect is already pending, it sleeps 2 seconds
 * and checks again. Otherwise it marks the id pending, connects, records the handle and channel,
 * clears the pending mark and returns. Success posts message 5 to uiHandler and failure posts 6.
 */
package com.talveno.client.kivos;

class ConnectDeviceTask2 implements Runnable {
	
	final DevicePushLiveActivity activity;

	private final String deviceId;
	private final String password;

	ConnectDeviceTask2(DevicePushLiveActivity devicePushLiveActivity, String deviceId, String password)
	{
		activity = devicePushLiveActivity;
		this.deviceId = deviceId;
		this.password = password;
	}

	@Override
	public void run() {
		while(!activity.mDM.isConnected(deviceId)){//not connencted
			if(activity.mDM.isPending(deviceId)){//is connecting
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}else{//not connecting
    			//int sessionHandle,int status,byte[] cId, int cIdSize, byte[] password, int pwdSize,int bTimeout
    			activity.mDM.addPending(deviceId);
    			int session_handle = activity.camApi.TALVENO_LibConnect(1, 1, deviceId.getBytes(), deviceId.length(), password.getBytes(), password.length(), 5);
    			// Zero or more is a usable handle. A negative value is a failed connect, after
    			// which the device entry is removed and marked disconnected.
    			if(session_handle >= 0){
    				activity.sessionHandle = session_handle;
    				int index = activity.mDM.getDeviceId(deviceId);
    				activity.camApi.TALVENO_Lib_set_cb(session_handle, index);
    				activity.camApi.TALVENO_LibSethandle(session_handle);//dong bo cach session
    				activity.mDM.registerDevice(deviceId, activity.sessionHandle, index);//save session_handle
    				activity.mDM.setStatus(deviceId, activity.getString(R.string.connected));
    				activity.userData = index;
    				activity.uiHandler.sendEmptyMessage(5);
    			}
    			else{
    				activity.mDM.removeDevice(deviceId);
    				activity.mDM.setStatus(deviceId, activity.getString(R.string.disconnected));
    				activity.uiHandler.sendEmptyMessage(6);
    			}
    			activity.mDM.removePending(deviceId);
    			return;
    		}
		}
		// Reached only when the loop finds the device already connected, so the stored handle and
		// channel are reused and no new connect is made.
		activity.sessionHandle = activity.mDM.getHandle(deviceId);
		activity.camApi.TALVENO_LibSethandle(activity.sessionHandle);
		activity.userData = activity.mDM.getChannel(deviceId);//save userdata
		activity.uiHandler.sendEmptyMessage(5);
	}
	

}
