/*
 * Drives UnlockPasswordActivity's confirmPassOk mark from the confirm field. The mark stays hidden
 * until newPwd and the confirmation are both 8 characters, then shows right or wrong by equality.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class UnlockConfirmWatcher implements TextWatcher {

final UnlockPasswordActivity activity;
	
	UnlockConfirmWatcher(UnlockPasswordActivity act) {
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
		if(activity.newPwd == null || activity.newPwd.length() != 8) {
			activity.confirmPassOk.setVisibility(View.INVISIBLE);
			return;
		}
		// confirmPwd is stored only after newPwd passes the length check, so while newPwd is not 8
		// characters it keeps its previous value.
		activity.confirmPwd = s.toString();
		if(activity.confirmPwd.length() != 8) {
			activity.confirmPassOk.setVisibility(View.INVISIBLE);
			return;
		}
		if(!activity.confirmPwd.equals(activity.newPwd)) {
			activity.confirmPassOk.setImageResource(R.drawable.wrong);
		} else {
			activity.confirmPassOk.setImageResource(R.drawable.right);
		}
		activity.confirmPassOk.setVisibility(View.VISIBLE);
	}
	
}
