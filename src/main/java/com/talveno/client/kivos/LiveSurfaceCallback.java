/*
 * Keeps the live activity's surfaceReady flag true only while the video surface exists. Size and
 * format changes are ignored.
 */
package com.talveno.client.kivos;

import android.view.SurfaceHolder;

class LiveSurfaceCallback implements SurfaceHolder.Callback {
    final DeviceLiveActivity activity;

    LiveSurfaceCallback(DeviceLiveActivity deviceLiveActivity) {
        this.activity = deviceLiveActivity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.activity.surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared here so the flag does not stay true once the surface is gone.
        this.activity.surfaceReady = false;
    }
}
