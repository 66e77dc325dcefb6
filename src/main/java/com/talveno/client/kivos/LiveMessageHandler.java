/*
 * Applies replies and events from the camera session to the live screen on the handler's thread.
 * The message's what value picks the kind, and most kinds carry a byte[] payload in obj whose
 * bytes are read as unsigned with & 0xff. Cases write activity state that its other code reads,
 * such as recording, motionDetectMode, brightness, mProductType and alarmAudioOn. A zero or
 * negative status for the current channel stops the media threads and closes the screen. Message
 * 5, posted by ConnectDeviceTask2 once a handle is set, starts playback.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.p2p.DCamAPI;

class LiveMessageHandler extends Handler {

	final DevicePushLiveActivity activity;

	LiveMessageHandler(DevicePushLiveActivity devicePushLiveActivity)
	{
		super();
		activity = devicePushLiveActivity;
	}
	
    @Override
    public void handleMessage(Message msg) {
		// Casting a null obj is allowed, so messages sent with no payload, such as 5, 7 and 8,
		// pass this line.
		byte[] b = (byte[])msg.obj;
        switch (msg.what) { 
            case 2:   
            	switch (msg.arg1) {
                case DCamAPI.ERR_DCAM_SESSION_CLOSED_REMOTE:
                case DCamAPI.ERR_DCAM_SESSION_CLOSED_TIMEOUT:
                case DCamAPI.ERR_DCAM_SESSION_CLOSED_CALLED:
                default:
                    // The named close codes all fall into default, so only the sign of arg1
                    // matters. Zero or below ends the session, but only when arg2 equals the
                    // activity's userData channel, so a close for another channel is ignored.
                    if (msg.arg1 <= 0) {
                    	if(activity.userData == msg.arg2){
	                		 // -1 makes PtzClickListener2 drop further clicks. Both media threads
	                		 // are stopped before finish() is called.
	                		 activity.sessionHandle = -1;
		                		if(activity.mVideoThread != null)
		                			activity.mVideoThread.stop();
		                		if(activity.mAudioThread != null)
		                			activity.mAudioThread.stop();
		                		Toast.makeText(activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show() ; 
		                		activity.finish();
	                	 }
                    }
                    break;
              }
              break;
            case 47://IOCTRL_TYPE_START_RECORD_RESP
            	if(msg.obj == null)
            		return;
            	b = (byte[])msg.obj;
            	int startRecordResult = 0;
    			// Record start result: 0 shows the red dot and sets recording, 1 and 3 both show
    			// the no-card toast, 2 shows the no-space toast, and any other value shows
    			// nothing.
    			startRecordResult = b[0]&0xff;
            	if(startRecordResult == 0){ 
        			//start_record success
        			activity.showRedDot();
	                Toast.makeText(activity, R.string.start_record, Toast.LENGTH_SHORT).show() ;
	                activity.recording = true;
        		}else if(startRecordResult == 1){
        			//sdcard no exist
	                Toast.makeText(activity, R.string.start_record_failed_no_sdcard, Toast.LENGTH_SHORT).show() ;
        		}else if(startRecordResult == 2){
        			//空间不足
	                Toast.makeText(activity, R.string.start_record_failed_no_space, Toast.LENGTH_SHORT).show() ;
	        	}else if(startRecordResult == 3){
	        		//没有sdcard
	                Toast.makeText(activity, R.string.start_record_failed_no_sdcard, Toast.LENGTH_SHORT).show() ;
	        	}
            	break;
            case 49://IOCTRL_TYPE_STOP_RECORD_RESP
            	if(msg.obj == null)
            		return;
            	b = (byte[])msg.obj;
            	int stopRecordResult = 0;
    			stopRecordResult = b[0]&0xff;
            	// Only result 0 clears recording and hides the dot. Any other stop result leaves
            	// both as they were, with no toast.
            	if(stopRecordResult == 0){ 
        			//stop_record success
            		activity.hideRedDot();
	                Toast.makeText(activity, R.string.stoped_record, Toast.LENGTH_SHORT).show() ;
	                activity.recording = false;
        		}
            	break;
            case 53://IOCTRL_TYPE_START_STOP_PROMPT_RESP
            	if(msg.obj == null)
            		return;
            	b = (byte[]) msg.obj;
            	// The channel is a little-endian 16-bit value in bytes 0-1, e.g. b[0]=0x01, b[1]=0x00
            	// gives 1; byte 2 is the status.
            	int nChannelNO = (b[1] & 0xff) << 8 | b[0] & 0xff;
            	int status = b[2] &0xff;
            	// Only channel 1 is handled. Status 1 or 0 sets recording and the dot to match and
            	// makes mRemoteRecView clickable again; other status values change nothing.
            	if(nChannelNO == 1){
            		if(status == 1){
            			activity.showRedDot();
            			activity.recording = true;
            			activity.mRemoteRecView.setClickable(true);
            		}else if(status == 0){
            			activity.hideRedDot();
                		activity.recording = false;
                		activity.mRemoteRecView.setClickable(true);
            		}
            	}
            	break;
            case 55://IOCTRL_TYPE_OPEN_DOOR_RESP
            	if(msg.obj == null)
            		return;
            	b = (byte[]) msg.obj;
            	// Here byte 0 equal to 1 means success, the reverse of the record replies where 0
            	// is success. Every other value shows the failure toast.
            	if((b[0] & 0xff) == 1){
            		Toast.makeText(activity, R.string.open_door_success, Toast.LENGTH_SHORT).show();
            	}else{
            		Toast.makeText(activity, R.string.open_door_failed, Toast.LENGTH_SHORT).show();
            	}
            	break;
            case 15: //IOCTRL_TYPE_START_SPEAK_RESP
            	if(msg.obj == null)
            		return;
            	b = (byte[])msg.obj;
            	int result = b[0]&0xff;
            	// Result 0 starts a new AudioRecorder2 on its own thread, kept in mSoundThread.
            	// Any other result undoes the speak state with stopSpeak, the normal button image
            	// and isSpeaking set to false.
            	if(result == 0){//success
            		activity.mSoundThread = new AudioRecorder2(activity);
            		new Thread(activity.mSoundThread).start();
            		Toast.makeText(activity, R.string.start_speak, Toast.LENGTH_SHORT).show() ;
            	}else{
            		activity.stopSpeak();
            		activity.mSpeakView.setBackgroundResource(R.drawable.speak_normal);
            		activity.isSpeaking = false;
            		Toast.makeText(activity, R.string.start_speak_failed, Toast.LENGTH_SHORT).show() ;
            	}
            	break;
            case 17: //IOCTRL_TYPE_RING_PLAY
            	if(msg.obj == null)
            		return;
            	b = (byte[])msg.obj;
            	// Ring type comes from bytes 0-1 through ByteUtils.readShort and the state from
            	// byte 2. Only type 3 is handled: state 1 plays door_knock and state 0 closes the
            	// screen.
            	short ringType = ByteUtils.readShort(b, 0);
            	int ringState = b[2] & 0xff;
            	if(ringType == 3){
            		if(ringState == 1) //start_ring
                		activity.startMediaPlayer(activity.mMediaPlayer, activity, R.raw.door_knock);
            		else if(ringState == 0){// stop_ring
            			activity.finish();
            		}
            	}
            	break;
            
            case 9130://success
            	// The saved door password is sent only when it is exactly 4 characters. Whatever
            	// its length, the copy and the typed text are cleared and the popup closes, so a
            	// wrong length just closes the popup.
            	if(activity.mPasswordCopy != null && activity.mPasswordCopy.length() == 4){
            		activity.camApi.TALVENO_LiBOpenDoor(activity.sessionHandle, activity.mPasswordCopy);
            	}
            	activity.mPasswordCopy = null;
            	activity.mPasswordEditText.setText("");
            	activity.mPopupWindow.dismiss();
            	break;
            // Video and audio start on every message 5, but a StatusPoller is created only while
            // mPollerRunnable is null, so a repeated 5 does not add a second poller thread.
            case 5: 
            	activity.startVideo();
            	activity.startAudio();
            	activity.applyProductType();
            	if(activity.mPollerRunnable == null){
            		activity.mPollerRunnable = new StatusPoller(activity);
                	new Thread(activity.mPollerRunnable).start();
            	}
            	return;
            case 70: 
            	byte[] reply = (byte[])msg.obj;
            	int mobileResult = reply[0] & 0xff;
            	
            	// Result 0 keeps motionDetectMode and shows its icon. Any other result toggles the
            	// mode: 1 becomes 0 with the normal icon, and 0 becomes 1 with the pressed icon.
            	if(mobileResult == 0){
            		Toast.makeText(activity.getApplicationContext(), R.string.set_success, Toast.LENGTH_SHORT).show();
            		if(activity.motionDetectMode == 1){
            			activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
            		}else{
            			activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
            		}
            		
            	}else{
            		Toast.makeText(activity.getApplicationContext(), R.string.set_failed, Toast.LENGTH_SHORT).show();
            		if(activity.motionDetectMode == 1){
            			activity.motionDetectMode = 0;
            			activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
            		}else{
            			activity.motionDetectMode = 1;
            			activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
            		}
            	}
            	break;
            		
            case 72: 
            	byte[] modeInfo = (byte[])msg.obj;
            	// Bytes 0 to 2 hold motion mode, photo count and delay mode. Only mode 1 shows
            	// moveInfoImage and the pressed button; any other value hides them.
            	activity.motionDetectMode = modeInfo[0] & 0xff;
            	activity.photoCount = modeInfo[1] & 0xff;
            	activity.delayMode = modeInfo[2] & 0xff;
            	if(activity.motionDetectMode == 1){
            		activity.moveInfoImage.setVisibility(View.VISIBLE);
            		activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
            	}else{
            		activity.moveInfoImage.setVisibility(View.GONE);
            		activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
            	}
            	break;
            case 77: //IOCTRL_TYPE_PTZ_CMD_RESP
            	byte[] rb = (byte[])msg.obj;
            	int resultptz = rb[0] & 0xff;
            	if(resultptz == 1){//success
            		
            	}else{
            		
            	}
            	break;
            case 31: //IOCTRL_TYPE_SET_RESOLUTION_RESP
            	if(msg.obj == null)
            		return;
            	byte[] resolutionbyte = (byte[])msg.obj;
            	int command = resolutionbyte[0] & 0xff;
            	int commandResult = resolutionbyte[1] & 0xff;
            	// Byte 0 names the setting the reply is for and byte 1 holds its result. Commands
            	// 24, 8 and 16 get only a generic toast. Command 2 is the resolution switch, where
            	// result 0 confirms the mode held in mHdMode.
            	if(command == 24 || command == 8 || command == 16){
            		if(commandResult == 0){ 
            			Toast.makeText(activity, R.string.set_dev_success, Toast.LENGTH_SHORT).show();
            		}else{
            			Toast.makeText(activity, R.string.set_dev_failed, Toast.LENGTH_SHORT).show();
            		}
            	}else if(command == 2){
            		if(0 == commandResult){ 
                		// isNormalMode follows the mode just confirmed.
                		if(ResolutionMode.SET_TO_NORMAL == activity.mHdMode){
                				activity.normalHdText.setBackgroundResource(R.drawable.normal_hd_normal);
                				activity.isNormalMode = true;
                				Toast.makeText(activity, R.string.normal, Toast.LENGTH_SHORT).show();
                		}else{
                				activity.normalHdText.setBackgroundResource(R.drawable.normal_hd_pressed);
                				activity.isNormalMode = false;
                				Toast.makeText(activity, R.string.hd, Toast.LENGTH_SHORT).show();
                		}
            		}else{
            			Toast.makeText(activity, R.string.set_resolution_failed, Toast.LENGTH_SHORT).show();
            		}
            	}
            	break;
            case 33:  //IOCTRL_TYPE_GET_RESOLUTION_RESP
            	if(msg.obj == null)
            		return;
            	byte[] resolutionb = (byte[])msg.obj;
            	int resolution = resolutionb[0] & 0xff;
            	// Only code 24 carries picture settings. Bytes 6 and 7 are raw 0-255 values scaled
            	// to a percent and truncated, e.g. 128 gives 50.19, stored as 50. A payload
            	// shorter than eight bytes fails at these reads, before any field changes, and is
            	// only logged.
            	if(resolution == 24){
            		 try {
            			int contrastRaw = resolutionb[6]&0xff;  //ui_config_info.unused_a
						int brightnessRaw = resolutionb[7]&0xff; //ui_config_info.light 
						org.libsdl.util.c.b("", "1111111111111111111"+contrastRaw+"ggg"+brightnessRaw);
						 double contrastPercent = ((double)contrastRaw/255)*100;
						 double brightnessPercent = ((double)brightnessRaw/255)*100;
						 activity.deviceContrast = (int)contrastPercent;
						 activity.deviceBrightness = (int)brightnessPercent;
						 org.libsdl.util.c.b("", "1111111111111111111"+activity.deviceContrast+"ggg"+activity.deviceBrightness);
            			activity.contrast = activity.deviceContrast;
            			activity.brightness = activity.deviceBrightness;
            			activity.contrastBar.setProgress(activity.deviceContrast);
            			activity.brightnessBar.setProgress(activity.deviceBrightness);
            			activity.brightnessText.setText(activity.getString(R.string.brightness)+ " " + String.valueOf(activity.deviceBrightness));
            			activity.contrastText.setText(activity.getString(R.string.contrast)+" " + String.valueOf(activity.deviceContrast));
					} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            	
            	break;   
            case 25:
            	if(msg.obj == null)
            		return;
            	byte[] productB = (byte[])msg.obj;
            	// Byte 85 is the device type and byte 86 the product type. Types 1 and 2 show the
            	// controls and types 3 and 100 hide them. Any other type leaves mBHideCtrl and the
            	// layout unchanged but is still saved.
            	int dev_type = productB[85] & 0xff;
            	activity.mProductType = productB[86] & 0xff;
        		if(activity.mProductType == 1){
        			//product_mode_recorder
        			activity.mBHideCtrl = false;
        			activity.applyProductLayout(activity.mBHideCtrl);
        			
        		}else if(activity.mProductType == 2){
        			//product_mode childmonitor
        			activity.mBHideCtrl = false;
        			activity.applyProductLayout(activity.mBHideCtrl);
        			
        		}else if(activity.mProductType == 3){
        			//kivos mode
        			activity.mBHideCtrl = true;
        			activity.applyProductLayout(activity.mBHideCtrl);
        			
        		}else if(activity.mProductType == 100){
        			//MODE_IP_CAM
        			Log.e("e", "...........product_type........."+"="+activity.mProductType);
        			activity.mBHideCtrl = true;
        			activity.applyProductLayout(activity.mBHideCtrl);
        		}
                
        		// The database write runs on a worker thread. SaveDeviceInfoTask reads
        		// mProductType when it runs, while dev_type is passed in now.
        		new Thread(new SaveDeviceInfoTask(this,dev_type)).start();
            	break;
            case 1793: //IOCTRL_TYPE_SET_DEVICE_ALARM_AUDIO_RESP
            	byte[] alarmAudio = (byte[])msg.obj;
            	int setResult = alarmAudio[0] & 0xff;
            	// A zero result toggles alarmAudioOn and its button image from their current
            	// state; a non-zero result changes nothing.
            	if(setResult == 0){
            		if(activity.alarmAudioOn){
            			activity.alarmAudioOn = false;
            			activity.mSpeakView.setBackgroundResource(R.drawable.button_alarm_selector);
            		}else{
            			activity.alarmAudioOn = true;
            			activity.mSpeakView.setBackgroundResource(R.drawable.alarm_pressed);
            		}
            	}
            	break;
            case 1795: //IOCTRL_TYPE_GET_DEVICE_ALARM_AUDIO_RESP
            	byte[] alarmAudiob = (byte[])msg.obj;
            	int getResult = alarmAudiob[0] & 0xff;
            	Log.e("e", "IOCTRL_TYPE_GET_DEVICE_ALARM_AUDIO_RESP ..."+ getResult);
            	// Only 1 means alarm audio is on; every other value shows it off.
            	if(getResult == 1){
            		activity.alarmAudioOn = true;
            		activity.mSpeakView.setBackgroundResource(R.drawable.alarm_pressed);
            	}else{
            		activity.alarmAudioOn = false;
            		activity.mSpeakView.setBackgroundResource(R.drawable.button_alarm_selector);
            	}
            	break;
              case 7:
            	  	// Messages 7 and 8 carry the toast text in the data Bundle under different
            	  	// keys, as ScreenshotTask posts them. A missing text becomes a single space,
            	  	// so makeText still gets a string.
            	  	String toastText = msg.getData().getString("toast_text");
		 			if(toastText == null){
		 				toastText = " ";
		 			}
		 			Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show() ;
		 			break;
              case 8:
           	  	String toastTextT = msg.getData().getString("toast_textT");
		 			 if(toastTextT == null){
		 				toastTextT = " ";
		 			}
		 			Toast.makeText(activity, toastTextT, Toast.LENGTH_SHORT).show() ;
		 			break;
        }
}
}
