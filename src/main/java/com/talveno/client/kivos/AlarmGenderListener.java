/*
 * Sets the alarm activity's alarmState from the checked radio button: the female button gives 1,
 * and any other id, including the -1 of a cleared group, gives 0.
 */
package com.talveno.client.kivos;

import android.widget.RadioGroup;

class AlarmGenderListener implements RadioGroup.OnCheckedChangeListener {

	final AlarmActivity activity;
	
	AlarmGenderListener(AlarmActivity act) {
		activity = act;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		switch (checkId) {
        case R.id.female:
        	activity.alarmState = 1;
            break;
        default:
        	activity.alarmState = 0;
            break;
        }
	}
}
