package com.talveno.client.kivos;

import android.view.View;

/**
 * 播放控制面板显示/隐藏切换监听器
 */
class PlayVideoControlsToggleListener implements View.OnClickListener {
    final PlayVideoActivity activity;
    
    PlayVideoControlsToggleListener(PlayVideoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        // paused is used here to mean the controls are visible. A tap flips it and the panel
        // visibility together.
        if (activity.paused) {
            // 隐藏播放控制面板
            activity.paused = false;
            activity.controlsLayout.setVisibility(View.INVISIBLE);
        } else if (!activity.paused) {
            // 显示播放控制面板
            activity.paused = true;
            activity.controlsLayout.setVisibility(View.VISIBLE);
        }
    }
}
