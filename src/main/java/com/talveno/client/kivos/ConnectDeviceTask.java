/*
 * Connects the activity to one device on a background thread, using deviceStore so that
 * connections are shared. If the device is already connected, it reuses the stored handle and
 * channel. If another attempt is pending, it polls every 2 seconds. Otherwise it marks itself
 * pending, calls TALVENO_LibConnect and records the outcome, sending message 5 to the UI handler
 * on success or 6 on failure.
 */
package com.talveno.client.kivos;

class ConnectDeviceTask implements Runnable {
    final DeviceLiveActivity activity;
    private final String password;
    private final String deviceId;

    ConnectDeviceTask(DeviceLiveActivity activity, String deviceId, String password) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.password = password;
    }

    @Override // java.lang.Runnable
    public void run() {
        while (true) {
            // Reuse: the stored handle becomes the activity's session and is passed to the
            // library.
            if (this.activity.deviceStore.isConnected(this.deviceId)) {
                this.activity.sessionHandle = this.activity.deviceStore.getHandle(this.deviceId);
                this.activity.camApi.TALVENO_LibSethandle(this.activity.sessionHandle);
                this.activity.userData = this.activity.deviceStore.getChannel(this.deviceId);
                this.activity.uiHandler.sendEmptyMessage(5);
                break;
            } else if (this.activity.deviceStore.isPending(this.deviceId)) {
                // Another connection attempt is in progress; wait for it to finish.
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Marking pending first sends any other task for the same device into the waiting
                // branch instead of connecting in parallel.
                this.activity.deviceStore.addPending(this.deviceId);
                int handle = this.activity.camApi.TALVENO_LibConnect(1, 1, this.deviceId.getBytes(), this.deviceId.length(), this.password.getBytes(), this.password.length(), 5);
                // A non-negative result is the new session handle; a negative one means the
                // connect failed.
                if (handle >= 0) {
                    this.activity.sessionHandle = handle;
                    // The store's id for this device is registered as the callback id and also
                    // kept as userData.
                    int callbackId = this.activity.deviceStore.getDeviceId(this.deviceId);
                    this.activity.camApi.TALVENO_Lib_set_cb(handle, callbackId);
                    this.activity.camApi.TALVENO_LibSethandle(handle);
                    this.activity.deviceStore.registerDevice(this.deviceId, this.activity.sessionHandle, callbackId);
                    this.activity.deviceStore.setStatus(this.deviceId, this.activity.getString(R.string.connected));
                    this.activity.userData = callbackId;
                    this.activity.uiHandler.sendEmptyMessage(5);
                } else {
                    // On failure the device is removed from the store and marked disconnected.
                    this.activity.deviceStore.removeDevice(this.deviceId);
                    this.activity.deviceStore.setStatus(this.deviceId, this.activity.getString(R.string.disconnected));
                    this.activity.uiHandler.sendEmptyMessage(6);
                }
                // Cleared on both outcomes, so later attempts are not kept waiting.
                this.activity.deviceStore.removePending(this.deviceId);
                break;
            }
        }
    }
}
