package com.talveno.client.kivos;

import java.util.TimerTask;

/**
 * 视频播放定时任务（空实现）
 */
class PlayVideoTimerTask extends TimerTask {
    
    /**
     * run does nothing. Scheduling this on a Timer has no effect.
     */
    final PlayVideoActivity activity;
    
    PlayVideoTimerTask(PlayVideoActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
    }
}
