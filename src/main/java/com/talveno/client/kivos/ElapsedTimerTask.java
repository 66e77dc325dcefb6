/*
 * Each run of this timer task adds one to the activity's speedLevel; nothing here bounds or resets
 * it.
 */
package com.talveno.client.kivos;

import java.util.TimerTask;

class ElapsedTimerTask extends TimerTask{
    final PlaybackLiveActivity activity;

    ElapsedTimerTask(PlaybackLiveActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
       this.activity.speedLevel += 1;
    }
}
