/*
 * Drives ChangeContentActivity's confirmPassOk mark from the confirm-password field. It reads
 * newPwd, which ChangeContentRepeatWatcher writes, so the mark reflects the new password as it
 * stood at this field's last edit.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ChangeContentConfirmWatcher implements TextWatcher {

	final ChangeContentActivity activity;
	ChangeContentConfirmWatcher(ChangeContentActivity act) {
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
		// Until the new password is valid, the mark stays hidden; confirmPwd is recorded either way.
		activity.confirmPwd = s.toString();
		if(activity.newPwd == null || activity.newPwd.length() != 8) {
			activity.confirmPassOk.setVisibility(View.INVISIBLE);
			return;
		}
		if(activity.confirmPwd.length() != 8) {
			activity.confirmPassOk.setVisibility(View.INVISIBLE);
			return;
		}
		// Example: newPwd "12345678" and confirmation "12345679" both pass the length checks but
		// differ, so the wrong image is shown.
		if(!activity.confirmPwd.equals(activity.newPwd)) {
			activity.confirmPassOk.setImageResource(R.drawable.wrong);
		} else {
			activity.confirmPassOk.setImageResource(R.drawable.right);
		}
		activity.confirmPassOk.setVisibility(View.VISIBLE);
	}
	
}
