/*
 * Handles ChangeDeviceParaActivity's messages: 31 reports a save result, 33 carries the device's
 * current contrast and brightness, and 222 reports a disconnection for the activity's channel.
 * Both 31 and 33 act only on replies whose first byte is 24, and they share the same layout, with
 * the payload after that byte.
 */
package com.talveno.client.kivos;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ChangeDeviceParaHandler extends Handler {

	final ChangeDeviceParaActivity activity;
	ChangeDeviceParaHandler(ChangeDeviceParaActivity act) {
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Toast toast;
		switch(msg.what) {
		case 31:
		{
			if(msg.obj == null) {
				return;
			}
			byte[] data = (byte[]) msg.obj;
			// The result byte follows at index 1; 0 gives the save_ok toast, any other value
			// save_fail.
			if((data[0] & 0x000000ff) == 24) {
				int result = data[1] & 0x000000ff;
				if(result == 0x00) {
					toast = Toast.makeText(activity, R.string.save_ok, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					toast = Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			break;
		}
		case 33:
		{
			if(msg.obj == null) {
				break;
			}
			byte[] data = (byte[]) msg.obj;
			if((data[0] & 0x000000ff) == 24) {
				try {
					// Contrast and brightness arrive as unsigned bytes at indexes 6 and 7, each
					// 0-255.
					int contrast = data[6] & 0x000000ff;
					int brightness = data[7] & 0x000000ff;
					org.libsdl.util.c.b("", "1111111111111111111"+ contrast + "ggg" + brightness);
					// Scaled from 0-255 to 0-100 and truncated: raw 128 gives (int)(128 / 255.0 *
					// 100) = (int)50.19 = 50, and 255 gives 100.
					activity.originalContrast = (int) (contrast / 255.0 * 100f);
					activity.originalBrightness = (int) (brightness / 255.0 * 100f);	
					org.libsdl.util.c.b("", "1111111111111111111"+ activity.originalContrast  + "ggg" + activity.originalBrightness);
					// The current values start equal to the read ones, so the seek bars and labels
					// show what the device reported.
					activity.contrast = activity.originalContrast;
					activity.brightness = activity.originalBrightness;
					activity.contrastBar.setProgress(activity.originalContrast);
					activity.brightnessBar.setProgress(activity.originalBrightness);
					activity.contrastText.setText(activity.getString(R.string.cur_val) + " " + activity.originalContrast);
					activity.brightnessText.setText(activity.getString(R.string.cur_val) + " " + activity.originalBrightness);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		case 222:
		{
			if(msg.arg1 != -12 && msg.arg1 != -13 && msg.arg1 != -14) {
				break;
			}
			if(activity.channel != msg.arg2) {
				break;
			}
			// deviceHandle -1 and a disabled save button mark the lost connection; the toast
			// appears only while resumed is set.
			activity.deviceHandle = -1;
			activity.saveButton.setEnabled(false);
			activity.connectHint.setTextColor(Color.RED);
			activity.connectHint.setText(R.string.disconnected_hint);
			if(activity.resumed) {
				Toast.makeText(activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}
	}
}
