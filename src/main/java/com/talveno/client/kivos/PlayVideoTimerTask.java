package com.talveno.client.kivos;

import java.util.TimerTask;

/**
 * 视频播放定时任务
 */
class PlayVideoTimerTask extends TimerTask {
    
    /**
     * Each run asks the progress handler to refresh the progress bar and the time.
     */
    final PlayVideoActivity activity;
    
    PlayVideoTimerTask(PlayVideoActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.progressHandler.sendEmptyMessage(120);
    }
}
