/*
 * Watches the video surface. Each time its format or size changes, it posts message 120 to the
 * activity's progress handler, and it ignores surface creation and destruction.
 */
package com.talveno.client.kivos;

import android.view.SurfaceHolder;

/**
 * 视频播放器视图回调
 * 监听SurfaceView的生命周期事件
 */
class PlayVideoSurfaceCallback implements SurfaceHolder.Callback {
    final PlayVideoActivity activity;
    
    PlayVideoSurfaceCallback(PlayVideoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        activity.progressHandler.sendEmptyMessage(120);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
