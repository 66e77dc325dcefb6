/*
 * Connects one camera through the camApi library on a background thread. It does nothing when the
 * id is already connected or has a connect in progress, and otherwise marks the id pending while
 * it works. On success it binds the callback data, registers the session, marks the camera
 * connected and sends the time zone and time to it. On failure it removes the device and marks it
 * disconnected. Either way the pending mark is cleared before deviceListener.onConnectFinished is
 * called.
 */
package com.talveno.client.kivos;

import android.util.Log;

class DeviceConnectTask implements Runnable {
    final CameraManager owner;
    private final String deviceId;
    private final String password;

    DeviceConnectTask(final CameraManager owner, final String devId, final String devPwd) {
        this.owner = owner;
        this.deviceId = devId;
        this.password = devPwd;
    }

    @Override
    public void run() {
        if (this.owner.isConnected(this.deviceId) || this.owner.isPending(this.deviceId)) {
            return;
        }
        this.owner.addPending(this.deviceId);
        // A negative return means the connect failed; any value of zero or more is the session
        // handle passed to every later camApi call here.
        final int nSess = this.owner.camApi.TALVENO_LibConnect(1, 1,
                this.deviceId.getBytes(), this.deviceId.length(),
                this.password.getBytes(), this.password.length(), 5);
        System.out.println("did=" + this.deviceId + ", nSess=" + nSess);
        if (nSess >= 0) {
            final int userData = this.owner.getDeviceId(this.deviceId);
            Log.i("CamID", "did=" + this.deviceId + ", pUserData=" + userData);
            this.owner.camApi.TALVENO_Lib_set_cb(nSess, userData);
            this.owner.camApi.TALVENO_LiBGetEtc2(nSess);
            this.owner.registerDevice(this.deviceId, nSess, userData);
            this.owner.setStatus(this.deviceId, this.owner.context.getString(R.string.connected));
            this.owner.camApi.TALVENO_LiBSetTimeZone(nSess, this.owner.timeZoneOffset);
            this.owner.syncTime(nSess);
        } else {
            this.owner.removeDevice(this.deviceId);
            this.owner.setStatus(this.deviceId, this.owner.context.getString(R.string.disconnected));
        }
        this.owner.removePending(this.deviceId);
        if (this.owner.deviceListener != null) {
            this.owner.deviceListener.onConnectFinished();
        }
    }
}
