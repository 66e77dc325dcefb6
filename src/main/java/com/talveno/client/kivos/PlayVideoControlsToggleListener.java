/*
 * Shows or hides the video control panel on each click by flipping the activity's controlsVisible
 * flag.
 */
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
        // A tap flips controlsVisible and the panel
        // visibility together.
        if (activity.controlsVisible) {
            // 隐藏播放控制面板
            activity.controlsVisible = false;
            // INVISIBLE rather than GONE keeps the panel's space in the layout, so the views
            // around it do not shift.
            activity.controlsLayout.setVisibility(View.INVISIBLE);
        } else if (!activity.controlsVisible) {
            // 显示播放控制面板
            activity.controlsVisible = true;
            activity.controlsLayout.setVisibility(View.VISIBLE);
        }
    }
}
