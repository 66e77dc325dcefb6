/*
 * Checks wifiMonitor's connection state every 500 ms, at most 10 times, and sends message 3 to the
 * UI handler as soon as the state is 1 or 2. It ends without a message if the limit is reached or
 * stop is called first.
 */
package com.talveno.client.kivos;

class ConnectWaitTask implements Runnable {
    final DeviceLiveActivity activity;
    private volatile boolean running;

    ConnectWaitTask(DeviceLiveActivity activity) {
        this.activity = activity;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override // java.lang.Runnable
    public void run() {
        int count = 10;
        while (this.running && count > 0) {
            count--;
            int wifi = this.activity.wifiMonitor.getConnectionState();
            if (wifi == 1 || wifi == 2) {
                this.activity.uiHandler.sendEmptyMessage(3);
                return;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
