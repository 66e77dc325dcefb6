package com.talveno.client.kivos;

import android.view.View;

/**
 * Single-tap commands; the byte codes match PtzTouchListener2 for the same views.
 */
class PtzClickListener2 implements View.OnClickListener {

	final DevicePushLiveActivity activity;
	
	PtzClickListener2(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}
	@Override
	public void onClick(View v) {
		// A negative handle means no session, so nothing is sent.
		if (activity.sessionHandle < 0) {
			return;
		}
		
		if(activity.openDoorView == v){
			// Uses a fixed password, unlike the popup path, which sends the typed input.
			activity.camApi.TALVENO_LiBOpenDoor(activity.sessionHandle, "1234");
		}else if(activity.leftView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x03, 1, 0, 0);
		}else if(activity.rightView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x04, 1, 0, 0);
		}else if(activity.upView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x05, 1, 0, 0);
		}else if(activity.downView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x06, 1, 0, 0);
		}else if(activity.turnLeftView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x10, 1, 0, 0);
		}else if(activity.turnRightView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x11, 1, 0, 0);
		}else if(activity.forwardView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0e, 1, 0, 0);
		}else if(activity.backwardView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0f, 1, 0, 0);
		}else if(activity.autoCleanView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x13, 1, 0, 0);
		}else if(activity.chargeView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x16, 1, 0, 0);
		}else if(activity.speedView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x15, 1, 0, 0);
		}else if(activity.powerView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x12, 1, 0, 0);
		}else if(activity.fixedClearView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x14, 1, 0, 0);
		}else if(activity.cleanerUpView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x01, 1, 0, 0);
		}else if(activity.cleanerDownView == v){
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x02, 1, 0, 0);
		}
	}

	
}
