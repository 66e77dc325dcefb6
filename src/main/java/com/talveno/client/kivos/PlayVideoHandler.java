package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;

/**
 * 视频播放消息处理器
 * 负责启动播放并更新播放进度
 */
class PlayVideoHandler extends Handler {
    
    final PlayVideoActivity activity;
    
    PlayVideoHandler(PlayVideoActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 120:
                // awaitingStart marks the first message. That message starts playback once and then
                // clears the flag, so later messages only refresh progress.
                if (activity.awaitingStart) {
                    activity.awaitingStart = false;
                    activity.startPlayback();
                }
                // 更新播放进度和时间显示
                if (activity.playing && !activity.awaitingStart) {
                    // currentPosition is in milliseconds, and the
                    // same value drives both the progress bar and the text.
                    activity.currentPosition = activity.mediaPlayer.getCurrentPosition();
                    activity.progressBar.setProgress(activity.currentPosition);
                    activity.timeView.setText(activity.formatTime(activity.currentPosition) + "/" + activity.formatTime(activity.duration));
                }
                break;
        }
    }
}
