/*
 * Timer task that flips the activity's isDrawingDot flag on each run, so a repeating schedule
 * makes it alternate.
 */
package com.talveno.client.kivos;

import java.util.TimerTask;

class BlinkTimerTask extends TimerTask {
    final DeviceLiveActivity activity;

    BlinkTimerTask(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        this.activity.isDrawingDot = !this.activity.isDrawingDot;
    }
}
