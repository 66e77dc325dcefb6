/*
 * Each edit of the new-password field stores its full text in ChangeLockActivity.newPassword, the
 * value PinMatchWatcher compares the confirm field with.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Tracks the new lock password; the tick shows only for exactly 4 characters.
 */
class PinRepeatWatcher implements TextWatcher {

	final ChangeLockActivity activity;

	PinRepeatWatcher(ChangeLockActivity act) {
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
		activity.newPassword = s.toString();
		// Length alone decides the tick: 0000 shows it, while 000 or 00000 hide it.
		if(activity.newPassword.length() != 4) {
			activity.newPwdOkIcon.setVisibility(View.INVISIBLE);
		} else {
			activity.newPwdOkIcon.setImageResource(R.drawable.right);
			activity.newPwdOkIcon.setVisibility(View.VISIBLE);
		}
	}

}
