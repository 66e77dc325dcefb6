/*
 * Reloads the camera list and reconnects every camera when forced or when the owner is marked
 * dirty. It then always reports to deviceListener whether a reload happened, and clears the dirty
 * flag last.
 */
package com.talveno.client.kivos;

class DeviceRefreshTask implements Runnable {
    final CameraManager owner;
    private final boolean forceRefresh;

    DeviceRefreshTask(final CameraManager owner, final boolean fullReload) {
        this.owner = owner;
        this.forceRefresh = fullReload;
    }

    @Override
    public void run() {
        boolean changed = false;
        if (this.forceRefresh || this.owner.dirty) {
            changed = true;
            this.owner.loadCameras();
            this.owner.reconnectAll(true);
        }
        if (this.owner.deviceListener != null) {
            this.owner.deviceListener.onDevicesRefreshed(changed, this.owner.cameraList);
        }
        this.owner.dirty = false;
    }
}
