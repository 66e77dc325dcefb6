/*
 * Toggles video playback on each click and keeps the activity's playing flag and the button icon
 * in step with the player.
 */
package com.talveno.client.kivos;

import android.view.View;

/**
 * 播放/停止按钮点击监听器
 */
class PlayVideoPlayToggleListener implements View.OnClickListener {
    final PlayVideoActivity activity;
    
    PlayVideoPlayToggleListener(PlayVideoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // While playing, a tap stops
        // playback and shows the play icon.
        if (activity.playing) {
            // 停止播放
            activity.playing = false;
            activity.playButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.player));
            activity.mediaPlayer.stop();
        } else if (!activity.playing) {
            // 开始播放
            activity.playing = true;
            activity.playButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.bofang_ii));
            // Playback restarts through startPlayback. A stopped MediaPlayer cannot be started
            // again without first being prepared.
            activity.startPlayback();
        }
    }
}
