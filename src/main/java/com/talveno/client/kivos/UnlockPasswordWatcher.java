/*
 * Records each edit of the current-password field into UnlockPasswordActivity.currentPwd. It shows
 * the currentOk right mark only when the text is exactly 8 characters and hides it otherwise; no
 * wrong mark is set here.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class UnlockPasswordWatcher implements TextWatcher {
	
final UnlockPasswordActivity activity;
	
	UnlockPasswordWatcher(UnlockPasswordActivity act) {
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
		activity.currentPwd = s.toString();
		if(activity.currentPwd == null || activity.currentPwd.length() != 8) {
			activity.currentOk.setVisibility(View.INVISIBLE);
		} else {
			activity.currentOk.setImageResource(R.drawable.right);
			activity.currentOk.setVisibility(View.VISIBLE);
		}
	}
	
}
