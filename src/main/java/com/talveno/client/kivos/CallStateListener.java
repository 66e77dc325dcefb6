/*
 * Reacts to phone call state changes by setting two flags on the shared CameraManager. A ringing
 * or answered call disables motion alerts and clears loopAlarm. A return to idle turns motion
 * alerts back on and leaves loopAlarm unchanged.
 */
package com.talveno.client.kivos;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {
    final CameraManager owner;

    CallStateListener(final CameraManager owner) {
        this.owner = owner;
    }

    @Override
    public void onCallStateChanged(final int state, final String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                this.owner.loopAlarm = false;
                this.owner.motionDisabled = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                this.owner.motionDisabled = true;
                this.owner.loopAlarm = false;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                this.owner.motionDisabled = false;
                break;
        }
    }
}
