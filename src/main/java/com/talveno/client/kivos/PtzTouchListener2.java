/*
 * Gives hold-to-move control. A press on a control view sends that view's PTZ command byte, and
 * any release sends 0x00. Each view uses the same code as in PtzClickListener2. There is no
 * sessionHandle check here, so commands go out with whatever handle the activity holds. The door
 * view has no press code.
 */
package com.talveno.client.kivos;

import android.view.MotionEvent;
import android.view.View;

class PtzTouchListener2 implements View.OnTouchListener {

	final DevicePushLiveActivity activity;
	
	PtzTouchListener2(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Other actions, such as moves, send nothing, so a command is sent once per press, not
		// repeated while held.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(activity.mForwardView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0e, 1, 0, 0);
			}else if(activity.mBackwardView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x0f, 1, 0, 0);
			}else if(activity.mTnLeftView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x10, 1, 0, 0);
			}else if(activity.mTnRightView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x11, 1, 0, 0);
			}else if(activity.mPowerView == view ){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x12, 1, 0, 0);
			}else if(activity.mChargeView == view ){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x16, 1, 0, 0);
			}else if(activity.mSpeedView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x15, 1, 0, 0);
			}else if(activity.mAutoCleanView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x13, 1, 0, 0);
			}else if(activity.mFixedClearView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x14, 1, 0, 0);
			}else if(activity.mCleanerUpView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x01, 1, 0, 0);
			}else if(activity.mCleanerDownView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x02, 1, 0, 0);
			}else if(activity.mLeftView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x03, 1, 0, 0);
			}else if(activity.mRightView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x04, 1, 0, 0);
			}else if(activity.mUpView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x05, 1, 0, 0);
			}else if(activity.mDownView == view){
				activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x06, 1, 0, 0);
			}
		}
		
		else if(event.getAction() == MotionEvent.ACTION_UP){
			// 0x00 is sent on every release, whichever view reports it, so each press code is
			// followed by 0x00 when the finger lifts.
			activity.camApi.TALVENO_LiBPtzCommand(activity.sessionHandle, (byte)0x00, 1, 0, 0);
		}
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}


}
