/*
 * A Runnable bound to the play-video activity whose run method does nothing.
 */
package com.talveno.client.kivos;

/**
 * 视频播放任务（空实现）
 */
class PlayVideoRunnable implements Runnable {
    
    final PlayVideoActivity activity;
    
    PlayVideoRunnable(PlayVideoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
    }
}
