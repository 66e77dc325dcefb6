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
            if (this.owner.updateListener == null || !this.owner.updateListener.isHealthy()) {
                if (this.owner.updateListener != null) {
                    this.owner.updateListener.closeStreams();
                }
                if (this.workerThread != null && !this.workerThread.isInterrupted()) {
                    this.workerThread.interrupt();
                    this.workerThread = null;
                }
                this.owner.updateListener = new DoorBellSocketClient(this.owner);
                (this.workerThread = new Thread(this.owner.updateListener)).start();
            }
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
