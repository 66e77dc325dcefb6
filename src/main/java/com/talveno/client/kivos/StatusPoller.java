/*
 * Runs a loop that, every 2 seconds while running, asks the device for status through camApi with
 * the codes 1 and 0 whenever sessionHandle is non-negative; replies are handled elsewhere.
 */
package com.talveno.client.kivos;

import java.util.Arrays;

class StatusPoller implements Runnable {
    final DevicePushLiveActivity activity;
    private boolean running;

    StatusPoller(DevicePushLiveActivity activity) {
        this.activity = activity;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (running) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException localInterruptedException) {
                localInterruptedException.printStackTrace();
            }
            
            if (this.activity.sessionHandle >= 0) {
                // Only the first two bytes are passed on, as 1 and 0; the array itself is not
                // sent.
                byte[] data = new byte[16];
                Arrays.fill(data, (byte) 0);
                data[0] = (byte) 1;
                data[1] = (byte) 0;
                activity.camApi.TALVENO_LiBGetStatus(this.activity.sessionHandle, data[0], data[1]);
            }
        }
    }
}
