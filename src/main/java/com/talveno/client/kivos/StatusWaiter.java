/*
 * Waits up to 10 checks 500 ms apart, about 5 seconds, for the activity's mWifiMgr to report
 * connection state 1 or 2, then posts message 3 to uiHandler once and ends. If no check matches,
 * or stop() is called first, nothing is posted.
 */
package com.talveno.client.kivos;

class StatusWaiter implements Runnable {
    final DevicePushLiveActivity activity;
    private boolean running;

    StatusWaiter(DevicePushLiveActivity activity){
        this.activity = activity;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        int retries = 10;
        while ((this.running) && (retries > 0)) {
            retries--;
            int conn = this.activity.mWifiMgr.getConnectionState();
            if ((conn == 1) || (conn == 2)) {
                this.activity.uiHandler.sendEmptyMessage(3);
                break;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
