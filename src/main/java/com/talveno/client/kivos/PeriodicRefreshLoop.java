/*
 * While owner.running stays true, waits 10 seconds when the app is in the foreground or 30 minutes
 * otherwise, then calls reconnectAll(false). The foreground test is made before each wait.
 */
package com.talveno.client.kivos;

class PeriodicRefreshLoop implements Runnable {
    final CameraManager owner;

    PeriodicRefreshLoop(final CameraManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (this.owner.running) {
            final boolean inForeground = this.owner.isAppInForeground();
            long intervalMs = 1800000;
            if (inForeground) {
                intervalMs = 10000;
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.owner.reconnectAll(false);
        }
    }
}
