/*
 * Handles messages posted to ChangeContentActivity: message 51 carries a reply byte array whose
 * first byte decides the update outcome, and 330 shows a centered toast asking for a new password.
 * Both outcomes of 51 stop and hide the progress bar and spinner image and show the result text
 * and OK button. They differ only in canSave and in whether the result text is replaced by the
 * failure string.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class ChangeContentHandler extends Handler {

	final ChangeContentActivity activity;
	
	ChangeContentHandler(ChangeContentActivity act) {
		activity = act;
	}
	
	@Override
    public void handleMessage(Message msg) {
    	Toast toast;
        switch(msg.what) {
        case 51:
        {
        	// Expects msg.obj to be a byte array with at least one element.
        	byte[] data = (byte[]) msg.obj;
			// Masking reads the byte as 0-255, so a reply byte 0x80 compares as 128 rather than
			// -128; only 0 takes the success path.
			int result = data[0] & 0x000000ff;
			if(result == 0x00) {
				activity.canSave = true;
				activity.updataResult.setVisibility(View.VISIBLE);
				activity.progressBar.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressImg.setVisibility(View.INVISIBLE);
				
				activity.updataLoading.setVisibility(View.GONE);
				activity.updataResult.setVisibility(View.VISIBLE);
				activity.okButton.setVisibility(View.VISIBLE);
			} else {
				activity.canSave = false;
				activity.updataResult.setText(R.string.updata_failed);
				activity.updataResult.setVisibility(View.VISIBLE);
				activity.progressBar.setVisibility(View.GONE);
				activity.updataLoading.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressImg.setVisibility(View.INVISIBLE);
				
				activity.updataResult.setVisibility(View.VISIBLE);
				activity.okButton.setVisibility(View.VISIBLE);
			}
			break;
        }
        case 330:
        {
			toast = Toast.makeText(activity.getApplication(), "Please input a New Password(4 numbers) first !", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
        }
        }
    }
}
