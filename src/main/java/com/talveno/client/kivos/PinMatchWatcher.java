/*
 * Each edit of the confirm field stores its text and first resets verified, so the flag is true
 * only while the latest confirm text equals a 4-character newPassword held by ChangeLockActivity.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Compares the confirm field with the new lock password once both are 4 characters; shows a tick
 * or a cross and sets verified.
 */
class PinMatchWatcher implements TextWatcher {

	final ChangeLockActivity activity;

	PinMatchWatcher(ChangeLockActivity act) {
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
		activity.confirmPassword = s.toString();
		activity.verified = false;
		// newPassword is null until the new-password field has been edited; that case, like any
		// length other than 4 on either side, hides the icon and leaves verified false.
		if(activity.newPassword == null || activity.newPassword.length() != 4
				|| activity.confirmPassword.length() != 4) {
			activity.confirmPwdOkIcon.setVisibility(View.INVISIBLE);
			return;
		}
		if(!activity.confirmPassword.equals(activity.newPassword)) {
			activity.confirmPwdOkIcon.setImageResource(R.drawable.wrong);
		} else {
			activity.verified = true;
			activity.confirmPwdOkIcon.setImageResource(R.drawable.right);
		}
		activity.confirmPwdOkIcon.setVisibility(View.VISIBLE);
	}

}
