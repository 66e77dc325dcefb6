/*
 * Each edit of the current-password field stores its full text in currentPassword and updates
 * currentOkIcon to match.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Tracks the current lock password; the tick shows only for exactly 4 characters.
 */
class PinEntryWatcher implements TextWatcher {

	final ChangeLockActivity activity;

	PinEntryWatcher(ChangeLockActivity act) {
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
		activity.currentPassword = s.toString();
		// Only the length is checked, not the content: 12a4 still gets the tick, while 123 or
		// 12345 hide it.
		if(activity.currentPassword.length() != 4) {
			activity.currentOkIcon.setVisibility(View.INVISIBLE);
		} else {
			activity.currentOkIcon.setImageResource(R.drawable.right);
			activity.currentOkIcon.setVisibility(View.VISIBLE);
		}
	}

}
