/*
 * Runs as a timeout watchdog while the playback list activity downloads, counting one tick after
 * each sleep of about a second.
 */
package com.talveno.client.kivos;

import android.util.Log;

/**
 * 下载超时计时任务
 * 在下载期间每秒计数，超过60秒则发送超时消息
 */
class PlaybackCountdownTask implements Runnable {
    
    final PlaybackListActivity activity;
    private int elapsedSeconds;  // 经过的秒数
    
    PlaybackCountdownTask(PlaybackListActivity activity) {
        this.activity = activity;
        this.elapsedSeconds = 0;
    }
    
    @Override
    public void run() {
        // The loop ends once downloading is cleared, either elsewhere or by the 60-tick limit
        // below.
        while (activity.downloading) {
            try {
                Thread.sleep(1000);  // 每秒检查一次
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            this.elapsedSeconds++;
            Log.e("e", "counttime = " + this.elapsedSeconds);
            
            // 超过60秒时停止下载
            if (activity.downloading) {
                // At tick 60 the flag is cleared before 900 is posted, so the loop exits after
                // this pass and the timeout is posted only once.
                if (this.elapsedSeconds >= 60) {
                    activity.downloading = false;
                    activity.uiHandler.sendEmptyMessage(900);
                    Log.e("e", "sendEmptyMessage counttime = " + this.elapsedSeconds);
                }
            }
        }
    }
}
