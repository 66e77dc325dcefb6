package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the door-code field; once 4 digits are in, message 9130 has the UI handler send the code.
 */
class PasswordTextWatcher implements TextWatcher {
	
	final DevicePushLiveActivity activity;
	
	PasswordTextWatcher(DevicePushLiveActivity act) {
		activity = act;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires whenever the text becomes 4 characters, including after deleting back from 5;
		// longer text sends nothing.
		if(s.length() == 4) {
			activity.uiHandler.sendEmptyMessage(9130);
		}
	}
	
}
