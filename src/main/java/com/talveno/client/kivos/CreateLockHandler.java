package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handles device replies for CreateLockActivity.
 */
class CreateLockHandler extends Handler {

	final CreateLockActivity activity;

	CreateLockHandler(CreateLockActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message codes are ignored.
		switch(msg.what) {
		case 86:
		{
			// Reply 86 (create lock password) has a result byte at index 0; 1 means the lock now
			// exists, which the confirm button returns to the caller.
			byte[] data = (byte[]) msg.obj;
			// Only a result of 1 sets lockEnabled; any other value leaves it as it was.
			if((data[0] & 0xff) == 0x01) {
				activity.lockEnabled = true;
			} else {
				activity.successText.setText(R.string.updata_failed);
			}
			// In both outcomes the progress views are hidden and the result and confirm button
			// shown.
			activity.progressView.setVisibility(View.GONE);
			activity.progressImage.clearAnimation();
			activity.progressImage.setVisibility(View.GONE);
			activity.loadingText.setVisibility(View.GONE);
			activity.successText.setVisibility(View.VISIBLE);
			activity.confirmButton.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

}
