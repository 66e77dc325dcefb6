/*
 * Sends device commands while a control view is held. Pressing a known view sends that view's
 * command byte through camApi, and lifting the finger on any view sends command byte 0. The
 * view-to-byte pairs match the click listener's, except that the door view has none here.
 */
package com.talveno.client.kivos;

import android.view.MotionEvent;
import android.view.View;

class PtzTouchListener implements View.OnTouchListener {
    /**
     * The activity that supplies the compared views, the session handle and camApi.
     */
    final DeviceLiveActivity activity;

    PtzTouchListener(DeviceLiveActivity deviceLiveActivity) {
        this.activity = deviceLiveActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first press and the final release act, and move and cancel events send nothing.
        // getAction is compared exactly, so a second finger's pointer-down is a different action
        // and also sends nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.activity.forwardView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 14, 1, 0, 0);
            } else if (this.activity.backwardView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 15, 1, 0, 0);
            } else if (this.activity.turnLeftView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 16, 1, 0, 0);
            } else if (this.activity.turnRightView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 17, 1, 0, 0);
            } else if (this.activity.powerView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 18, 1, 0, 0);
            } else if (this.activity.chargeView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 22, 1, 0, 0);
            } else if (this.activity.speedView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 21, 1, 0, 0);
            } else if (this.activity.autoCleanView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 19, 1, 0, 0);
            } else if (this.activity.fixedClearView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 20, 1, 0, 0);
            } else if (this.activity.cleanerUpView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 1, 1, 0, 0);
            } else if (this.activity.cleanerDownView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 2, 1, 0, 0);
            } else if (this.activity.leftView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 3, 1, 0, 0);
            } else if (this.activity.rightView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 4, 1, 0, 0);
            } else if (this.activity.upView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 5, 1, 0, 0);
            } else if (this.activity.downView == v) {
                this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 6, 1, 0, 0);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Command 0 goes out on release whichever view was touched, including views with no
            // press command.
            this.activity.camApi.TALVENO_LiBPtzCommand(this.activity.sessionHandle, (byte) 0, 1, 0, 0);
        }
        // Returning false leaves the event unconsumed, so the view's own handling, such as a click
        // listener, still runs.
        return false;
    }
}
