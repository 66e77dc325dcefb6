/*
 * Timer tick that counts ticks in the activity's pollCount and posts message 98 to its
 * messageHandler, which moves the progress bar.
 */
package com.talveno.client.kivos;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask{
    final DeviceSettingsActivity activity;

    ProgressTimerTask(DeviceSettingsActivity activity){
        this.activity = activity;
    }

    public void run() {
        this.activity.pollCount += 1;
        this.activity.messageHandler.sendEmptyMessage(98);
    }
}
