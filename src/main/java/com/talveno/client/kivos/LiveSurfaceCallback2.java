/*
 * Tracks whether the activity's drawing surface exists, setting surfaceReady true when it is
 * created and false when it is destroyed; size changes are ignored.
 */
package com.talveno.client.kivos;

import android.view.SurfaceHolder;

class LiveSurfaceCallback2 implements SurfaceHolder.Callback{
    final PlaybackLiveActivity activity;

    LiveSurfaceCallback2(PlaybackLiveActivity activity){
        this.activity = activity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.surfaceReady=true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        activity.surfaceReady = false;
    }
}
