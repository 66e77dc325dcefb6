/*
 * Records each edit of the new-password field into UnlockPasswordActivity.newPwd, which
 * UnlockConfirmWatcher checks. It shows newPassOk only at exactly 8 characters; the confirm mark
 * is not refreshed until the confirm field changes.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class UnlockRepeatWatcher implements TextWatcher {
	
final UnlockPasswordActivity activity;
	
	UnlockRepeatWatcher(UnlockPasswordActivity act) {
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
		activity.newPwd = s.toString();
		if(activity.newPwd == null || activity.newPwd.length() != 8) {
			activity.newPassOk.setVisibility(View.INVISIBLE);
		} else {
			activity.newPassOk.setImageResource(R.drawable.right);
			activity.newPassOk.setVisibility(View.VISIBLE);
		}
	}
	
}
