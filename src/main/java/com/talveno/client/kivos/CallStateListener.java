package com.talveno.client.kivos;

import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener {
    final CameraManager owner;

    CallStateListener(final CameraManager owner) {
        this.owner = owner;
    }

    @Override
    public void onCallStateChanged(final int state, final String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        switch (state) {
            case 1:
                this.owner.pushEnabled = false;
                this.owner.motionDisabled = true;
                break;
            case 2:
                this.owner.motionDisabled = true;
                this.owner.pushEnabled = false;
                break;
            case 0:
                this.owner.motionDisabled = false;
                break;
        }
    }
}
