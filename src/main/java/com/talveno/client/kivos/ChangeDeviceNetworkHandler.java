/*
 * Handles ChangeDeviceNetworkActivity's messages: 8 is a save reply, 25 carries the device's
 * network settings to load into the form, and 222 is a connection status change. A save reply with
 * first byte 1 or 2 counts as success and anything else as failure; both clear sending and close
 * the progress dialog. A 222 with arg1 -12, -13 or -14 for the activity's channel resets camHandle
 * and disables the save, switch and encryption-type controls.
 */
package com.talveno.client.kivos;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.p2p.SEARCH_RESP;

import java.util.Arrays;

class ChangeDeviceNetworkHandler extends Handler {

	final ChangeDeviceNetworkActivity activity;
	ChangeDeviceNetworkHandler(ChangeDeviceNetworkActivity act) {
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 8:
		{
			if(msg.obj == null) {
				break;
			}
			byte[] data = (byte[]) msg.obj;
			int result = data[0] & 0xff;
			// Example: a reply byte 0x00 takes this failure path; 0x01 or 0x02 falls through to
			// the success toast.
			if(result != 0x01 && result != 0x02) {
				activity.sending = false;
				activity.progressDialog.cancel();
				Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT).show();
				break;
			}
			activity.sending = false;
			activity.progressDialog.dismiss();
			activity.progressDialog.cancel();
			Toast.makeText(activity, R.string.save_ok, Toast.LENGTH_SHORT).show();
			break;
		}
		case 25:
		{
			if(msg.obj == null) {
				break;
			}
			byte[] data = (byte[]) msg.obj;
			// The block must hold at least 160 bytes: SSID at 0-63, network mode at 84, encryption
			// type at 95 and password at 96-159.
			if(data.length < 96 + 64) {
				break;
			}
			int networkMode = data[84] & 0xff;
			byte[] rawName = new byte[64];
			Arrays.fill(rawName, (byte) 0);
			System.arraycopy(data, 0, rawName, 0, 64);
			String wifiSsid = SEARCH_RESP.bytesToString(rawName);
			// The second slot's password field gets a fixed mask rather than the device's
			// password, and is set only when both its fields exist.
			if(activity.ssidEdits[1] != null && activity.pwdEdits[1] != null) {
				activity.ssidEdits[1].setText(wifiSsid);
				activity.pwdEdits[1].setText("********");
			}
			
			int encType = data[95] & 0xff;
			byte[] rawPwd = new byte[64];
			Arrays.fill(rawPwd, (byte) 0);
			System.arraycopy(data, 96, rawPwd, 0, 64);
			String wifiPwd = SEARCH_RESP.bytesToString(rawPwd);
			// Slot 0's SSID field shows the SSID as well; the password read from 96-159 is not shown.
			if(activity.ssidEdits[0] != null) {
				activity.ssidEdits[0].setText(wifiSsid);
			}
			// encType is used as an index into encTypeNames only when in range, so an unknown
			// value leaves the previous encType and label unchanged.
			if(encType < ChangeDeviceNetworkActivity.encTypeNames.length) {
				activity.encType = encType;
				activity.encTypeView.setText(ChangeDeviceNetworkActivity.encTypeNames[encType]);
			}
			
			// Modes 1 and 2 both set wifiMode to 0 and show the Wi-Fi layout in place of the AP
			// layout; any other mode value leaves both layouts as they are.
			if(networkMode == 1) {
				activity.wifiMode = 0;
				if(activity.switchButtons[1] != null && activity.switchButtons[0] != null) {
					activity.switchButtons[1].setCheck(true);
				}
				activity.wifiModeLayout.setVisibility(View.VISIBLE);
				activity.apModeLayout.setVisibility(View.GONE);	
			} else if(networkMode == 2) {
				activity.wifiMode = 0;
				if(activity.switchButtons[1] != null && activity.switchButtons[0] != null) {
					activity.switchButtons[0].setCheck(false);
				}
				activity.wifiModeLayout.setVisibility(View.VISIBLE);
				activity.apModeLayout.setVisibility(View.GONE);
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
			activity.camHandle = -1;
			activity.saveButton.setEnabled(false);
			activity.connectHint.setTextColor(Color.RED);
			activity.connectHint.setText(R.string.disconnected_hint);
			if(activity.switchButtons[1] != null && activity.switchButtons[0] != null) {
				activity.switchButtons[1].setEnabled(false);
				activity.switchButtons[0].setEnabled(false);
			}

			activity.setEncTypeButton.setEnabled(false);
			// The disconnection toast is shown only when the activity's reserved flag is set.
			if(activity.reserved) {
				Toast.makeText(activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}
	}
}
