/*
 * Handles ChangeDeviceInfoActivity's messages. A 51 reply whose first byte is 0 stores the new
 * name and password for the camera in the local database; any other first byte gives a failure
 * toast. Both outcomes clear the sending flag. A 222 message with arg1 -12, -13 or -14 for the
 * activity's channel marks the device as disconnected.
 */
package com.talveno.client.kivos;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ChangeDeviceInfoHandler extends Handler {

	final ChangeDeviceInfoActivity activity;
	ChangeDeviceInfoHandler(ChangeDeviceInfoActivity act) {
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 51:
		{
			// A 51 message without a byte array is dropped before touching the sending flag.
			if(msg.obj == null) {
				return;
			}
			byte[] data = (byte[]) msg.obj;
			if((data[0] & 0xff) == 0) {
				Toast.makeText(activity, R.string.change_pwd_success, Toast.LENGTH_SHORT).show();
				// The database row is keyed by the dev_id entry of devInfo; an updateCamera return
				// above 0 counts as saved, 0 or less as failed.
				String devId = (String) activity.devInfo.get("dev_id");
				ContentValues cValues = new ContentValues();
				cValues.put("cam_name", activity.newName);
				cValues.put("dev_pwd", activity.newPwd);
				int result = activity.dataManager.updateCamera(cValues, devId);
				activity.sending = false;
				if(result > 0) {
					Toast.makeText(activity, R.string.save_db_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.save_db_failed, Toast.LENGTH_SHORT).show();
				}
			} else {
				activity.sending = false;
				Toast.makeText(activity, R.string.change_pwd_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case 222:
		{
			if(msg.arg1 != -12 && msg.arg1 != -13 && msg.arg1 != -14) {
				break;
			}
			// Status messages for other channels are ignored, so only this activity's device is
			// marked disconnected.
			if(msg.arg2 != activity.channel) {
				break;
			}
			activity.camHandle = -1;
			activity.switchButton.setEnabled(false);
			activity.connectHint.setTextColor(Color.RED);
			activity.connectHint.setText(R.string.disconnected_hint);
			// The disconnection toast appears only while the activity's resumed flag is set; the
			// hint text and disabled button are applied either way.
			if(activity.resumed) {
				Toast.makeText(activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}

	}
	
}
