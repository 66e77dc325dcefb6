package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handles device replies for CreatChangePasActivity: the device info shows the lock entry, the
 * lock query's answer decides between creating and changing the lock password.
 */
class ChangePassHandler extends Handler {

	final CreatChangePasActivity activity;

	ChangePassHandler(CreatChangePasActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		// Every case reads msg.obj as the reply bytes.
		byte[] data = (byte[]) msg.obj;
		switch(msg.what) {
		case 25:
		{
			// Byte 86 is the product type; type 100 (IP camera) has no lock.
			if(data == null || data.length < 87) {
				// A missing or short reply leaves productType and the lock entry unchanged.
				break;
			}
			activity.productType = data[86] & 0xff;
			if(activity.productType != 100) {
				activity.testPassView.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 82:
		{
			// Reply 82 has the lock state at index 0; 1 means a lock password is set.
			activity.lockCreated = (data[0] & 0xff) == 0x01;
			// Set last: BackgroundRequestRunnable stops waiting as soon as this is true.
			activity.lockStateKnown = true;
			break;
		}
		}
	}

}
