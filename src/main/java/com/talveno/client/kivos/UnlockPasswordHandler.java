/*
 * Handles UnlockPasswordActivity's messages. 25 carries a block whose first 64 bytes hold the
 * camera name for camNameView, and 88 is an update reply. 331 cancels the progress dialog and
 * shows a failure toast, and 330 prompts for a password; both toasts are centered.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.p2p.SEARCH_RESP;

import java.util.Arrays;

class UnlockPasswordHandler extends Handler {

	final UnlockPasswordActivity activity;
	
	UnlockPasswordHandler(UnlockPasswordActivity act) {
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
    	Toast toast;
		switch(msg.what) {
        case 25:
        {
			byte[] data = (byte[]) msg.obj;
			// Blocks shorter than 64 bytes are ignored, since the name copy reads all 64.
			if(data == null || data.length < 64) {
				break;
			}
			byte[] rawName = new byte[64];
			Arrays.fill(rawName, (byte) 0);
			System.arraycopy(data, 0, rawName, 0, 64);
			String camName = SEARCH_RESP.bytesToString(rawName);
			activity.camNameView.setText(camName);
			break;
        }
		case 88:
        {
			byte[] data = (byte[]) msg.obj;
			// Set before the result is checked, so any reply, success or failure, counts as
			// received.
			activity.replyReceived = true;
			int result = data[0] & 0x000000ff;
			// Only a first byte of 1 counts as success and sets canSave; on any other value
			// canSave is left as it was and the result text switches to the failure string.
			if(result == 0x01) {
				activity.canSave = true;
				activity.updataSuccess.setVisibility(View.VISIBLE);
				activity.progressBar.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressImg.setVisibility(View.GONE);
				
				activity.updataLoading.setVisibility(View.GONE);
				activity.updataSuccess.setVisibility(View.VISIBLE);
				activity.updateYes.setVisibility(View.VISIBLE);
			} else {
				activity.updataSuccess.setText(R.string.updata_failed);
				activity.updataSuccess.setVisibility(View.VISIBLE);
				activity.progressBar.setVisibility(View.GONE);
				activity.updataLoading.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressImg.setVisibility(View.GONE);
				
				activity.updataSuccess.setVisibility(View.VISIBLE);
				activity.updateYes.setVisibility(View.VISIBLE);
			}
			break;
        }
		case 331:
        {
        	if(activity.progressDialog != null) {
        		activity.progressDialog.cancel();
        	}
			toast = Toast.makeText(activity.getApplication(), R.string.set_dev_failed, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
        }
		case 330:
        {
			toast = Toast.makeText(activity.getApplication(), R.string.enter_pass_h, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        	break;
        }
		}
	}

}
