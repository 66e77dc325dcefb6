/*
 * Runs on the handler's thread: message 10 copies the activity's scanned id, trimmed, into both
 * the camera-name and device-id fields and fills in a fixed password.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;

class AddDeviceMessageHandler extends Handler {

	final AddDeviceActivity activity;
    AddDeviceMessageHandler(AddDeviceActivity addDeviceActivity)
    {
    	activity = addDeviceActivity;
    }
    @Override
    public void handleMessage(Message msg) {
    	// Any other what value is ignored.
    	switch(msg.what){
    	case 10:
       		org.libsdl.util.c.b("", activity.scannedId);
       		activity.cameraNameInput.setText(activity.scannedId.trim());
       		activity.devIdInput.setText(activity.scannedId.trim());
       		activity.pwdInput.setText("88888888");
    		break;
    	}
    }

}
