/*
 * Records each edit of the new-password field into ChangeContentActivity.newPwd, which the confirm
 * watcher compares against, and shows newPassOk only at exactly 8 characters. Editing this field
 * does not refresh the confirm mark; that changes on the next confirm-field edit.
 */
package com.talveno.client.kivos;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ChangeContentRepeatWatcher implements TextWatcher {
	
	final ChangeContentActivity activity;
		
	ChangeContentRepeatWatcher(ChangeContentActivity act) {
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
