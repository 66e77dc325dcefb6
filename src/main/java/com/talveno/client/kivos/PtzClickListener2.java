/*
 * Maps clicks on the activity's control views to PTZ command codes sent over the current session.
 * Nothing is sent while sessionHandle is negative. Each control view sends one fixed command byte
 * per click. The door view opens the password popup instead, and LiveMessageHandler later sends
 * the saved code only if it is 4 characters long. Unlike PtzTouchListener2, a click never sends
 * the 0x00 release code.
 */
package com.talveno.client.kivos;

import android.view.View;

class PtzClickListener2 implements View.OnClickListener {

	final DevicePushLiveActivity activity;
	
	PtzClickListener2(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}
	@Override
	public void onClick(View v) {
		// A negative handle, such as the -1 LiveMessageHandler sets when the session closes, means
		// there is no session, so the click is dropped.
		if (activity.sessionHandle < 0) {
			return;
		}
		
		// Views are compared by identity in this order; a view that matches none sends nothing.
		if(activity.mOpenDoorView == v){
			// The door code is asked for in the popup, which sends the typed input.
			activity.showDoorPasswordPopup();
		}else if(activity.mLeftView == v){
			// The branches differ only in the command byte; the trailing 1, 0, 0 are the same for
			// every button, and each view uses the same code as in PtzTouchListener2.
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x03, 1, 0, 0);
		}else if(activity.mRightView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x04, 1, 0, 0);
		}else if(activity.mUpView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x05, 1, 0, 0);
		}else if(activity.mDownView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x06, 1, 0, 0);
		}else if(activity.mTnLeftView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x10, 1, 0, 0);
		}else if(activity.mTnRightView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x11, 1, 0, 0);
		}else if(activity.mForwardView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0e, 1, 0, 0);
		}else if(activity.mBackwardView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0f, 1, 0, 0);
		}else if(activity.mAutoCleanView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x13, 1, 0, 0);
		}else if(activity.mChargeView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x16, 1, 0, 0);
		}else if(activity.mSpeedView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x15, 1, 0, 0);
		}else if(activity.mPowerView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x12, 1, 0, 0);
		}else if(activity.mFixedClearView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x14, 1, 0, 0);
		}else if(activity.mCleanerUpView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x01, 1, 0, 0);
		}else if(activity.mCleanerDownView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x02, 1, 0, 0);
		}
	}

	
}
