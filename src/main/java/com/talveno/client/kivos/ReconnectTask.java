/*
 * While running, sleeps 5 seconds, then calls connectDevice with the stored devId and devPwd if
 * sessionHandle is negative. Because the sleep comes first, the first check happens 5 seconds
 * after start, and stop takes effect after the current sleep.
 */
package com.talveno.client.kivos;

class ReconnectTask implements Runnable {
    final DeviceLiveActivity activity;
    public volatile boolean running;

    ReconnectTask(DeviceLiveActivity activity) {
        this.activity = activity;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override // java.lang.Runnable
    public void run() {
        while (this.running) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (this.activity.sessionHandle < 0) {
                this.activity.connectDevice(this.activity.devId, this.activity.devPwd);
            }
        }
    }
}
