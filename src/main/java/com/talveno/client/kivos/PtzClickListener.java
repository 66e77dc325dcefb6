/*
 * Turns clicks on the live screen's control views into device commands. Views are matched against
 * the activity's fields. The door button opens the password popup, and every other known view
 * sends one fixed command byte through camApi with the arguments 1, 0, 0. Clicks on other views do
 * nothing.
 */
package com.talveno.client.kivos;

import android.view.View;

class PtzClickListener implements View.OnClickListener {
    /**
     * The activity whose views, session handle and camApi every click uses.
     */
    final DeviceLiveActivity activity;

    PtzClickListener(DeviceLiveActivity deviceLiveActivity) {
        this.activity = deviceLiveActivity;
    }

    @Override
    public void onClick(View v) {
        // A negative sessionHandle means no live session, for example after a disconnect message
        // sets it to -1, so clicks are then dropped without sending anything.
        if (this.activity.sessionHandle >= 0) {
            // The comparison uses ==, so only the exact view objects stored on the activity match.
            if (this.activity.openDoorView == v) {
                // The door code is asked for in the popup, which sends what the user types.
                this.activity.showPasswordPopup();
            } else if (this.activity.leftView == v) {
                // Each branch sends only its own command byte. The same view-to-byte pairs appear
                // in the touch listener, so the two mappings must stay in step.
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 3, 1, 0, 0);
            } else if (this.activity.rightView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 4, 1, 0, 0);
            } else if (this.activity.upView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 5, 1, 0, 0);
            } else if (this.activity.downView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 6, 1, 0, 0);
            } else if (this.activity.turnLeftView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 16, 1, 0, 0);
            } else if (this.activity.turnRightView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 17, 1, 0, 0);
            } else if (this.activity.forwardView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 14, 1, 0, 0);
            } else if (this.activity.backwardView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 15, 1, 0, 0);
            } else if (this.activity.autoCleanView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 19, 1, 0, 0);
            } else if (this.activity.chargeView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 22, 1, 0, 0);
            } else if (this.activity.speedView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 21, 1, 0, 0);
            } else if (this.activity.powerView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 18, 1, 0, 0);
            } else if (this.activity.fixedClearView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 20, 1, 0, 0);
            } else if (this.activity.cleanerUpView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 1, 1, 0, 0);
            } else if (this.activity.cleanerDownView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 2, 1, 0, 0);
            }
        }
    }
}
