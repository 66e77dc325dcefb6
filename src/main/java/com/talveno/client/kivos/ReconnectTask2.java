/*
 * Runs a loop that, every 5 seconds while running, calls connectDevice with the stored id and
 * password whenever the activity's sessionHandle is negative. stop() clears the volatile flag, and
 * the loop ends after its current sleep.
 */
package com.talveno.client.kivos;

class ReconnectTask2 implements Runnable {
    final DevicePushLiveActivity activity;
    public volatile boolean running;   // NOTE: 不是 private

    ReconnectTask2(DevicePushLiveActivity activity){
        this.activity = activity;
        this.running = true;
    }

    public void stop(){
        this.running = false;
    }

    public void run() {
        while (running) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException localInterruptedException) {
                localInterruptedException.printStackTrace();
            }
            if (activity.sessionHandle < 0) {
                activity.connectDevice(activity.mIPCId, activity.mIPCPassword);
            }
        }
    }
}
