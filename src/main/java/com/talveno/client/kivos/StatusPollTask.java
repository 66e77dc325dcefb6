/*
 * Every 2 seconds while running, and only when the activity holds a non-negative sessionHandle,
 * requests device status through TALVENO_LiBGetStatus with arguments 1 and 0. The reply is not
 * handled here. Because the sleep comes before each poll, a stop takes effect after the current
 * sleep.
 */
package com.talveno.client.kivos;

import java.util.Arrays;

class StatusPollTask implements Runnable {
    final DeviceLiveActivity activity;
    private volatile boolean running;

    StatusPollTask(DeviceLiveActivity activity) {
        this.activity = activity;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override // java.lang.Runnable
    public void run() {
        byte[] status;
        while (this.running) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (this.activity.sessionHandle >= 0) {
                status = new byte[16];
                Arrays.fill(status, (byte) 0);
                status[0] = (byte) 1;
                status[1] = (byte) 0;
                this.activity.camApi.TALVENO_LiBGetStatus(this.activity.sessionHandle, status[0], status[1]);
            }
        }
    }
}
