/*
 * Keeps the push-live activity's isDisplayReady flag in step with its surface. The flag becomes
 * true in surfaceCreated and false in surfaceDestroyed, and surfaceChanged does nothing.
 */
package com.talveno.client.kivos;

import android.view.SurfaceHolder;

class SurfaceStateListener implements SurfaceHolder.Callback {
    final DevicePushLiveActivity activity;

    SurfaceStateListener(DevicePushLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        this.activity.isDisplayReady = true;
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.activity.isDisplayReady = false;
    }
}
