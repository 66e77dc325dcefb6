/*
 * Keeps one push connection alive by checking owner.pushClient every 20 seconds. When the client
 * is missing or isHealthy reports false, it closes the old client's streams, interrupts its
 * thread, and starts a fresh DoorBellSocketClient on a new thread. The loop has no exit condition,
 * so this runnable owns owner.pushClient and workerThread for as long as it runs.
 */
package com.talveno.client.kivos;

class ConnectionWatchdog implements Runnable {
    final CameraManager owner;
    Thread workerThread;

    ConnectionWatchdog(final CameraManager owner) {
        this.owner = owner;
        this.workerThread = null;
    }

    @Override
    public void run() {
        while (true) {
            if (this.owner.pushClient == null || !this.owner.pushClient.isHealthy()) {
                if (this.owner.pushClient != null) {
                    this.owner.pushClient.closeStreams();
                }
                if (this.workerThread != null && !this.workerThread.isInterrupted()) {
                    this.workerThread.interrupt();
                    this.workerThread = null;
                }
                this.owner.pushClient = new DoorBellSocketClient(this.owner);
                (this.workerThread = new Thread(this.owner.pushClient)).start();
            }
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
