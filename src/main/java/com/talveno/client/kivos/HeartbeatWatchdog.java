/*
 * Checks the push session every 10 seconds on its own thread until the session stops running. On
 * every third tick it resets missedBeats and judges the link. If a reply arrived since the last
 * heartbeat, it marks the connection healthy and sends a new empty type-7 frame. If not, it marks
 * the connection unhealthy, closes the buffered streams and socket, and calls connect again on the
 * same session. Example: the ticks at 10 s and 20 s only count, a heartbeat goes out at 30 s, and
 * its reply is checked at 60 s.
 */
package com.talveno.client.kivos;

import android.util.Log;

import java.io.IOException;

class HeartbeatWatchdog implements Runnable {
    final DoorBellSocketClient session;

    HeartbeatWatchdog(final DoorBellSocketClient session) {
        this.session = session;
    }

    @Override
    public void run() {
        while (this.session.running) {
            try {
                // An interrupt cuts the sleep short, but the tick still counts.
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final byte[] version = {0, 16};
            ++this.session.missedBeats;
            if (this.session.missedBeats == 3) {
                if (this.session.heartbeatReceived) {
                    this.session.missedBeats = 0;
                    this.session.connectionHealthy = true;
                } else {
                    this.session.missedBeats = 0;
                    this.session.connectionHealthy = false;
                }
            }
            if (this.session.missedBeats == 0 && this.session.heartbeatReceived) {
                final byte[] heartbeatPacket = this.session.buildHeader(version, 7, 0);
                if (this.session.socket != null && this.session.socket.isConnected()) {
                    this.session.heartbeatReceived = false;
                    this.session.writeBytes(this.session.bufferedOut, heartbeatPacket, heartbeatPacket.length);
                } else {
                    // With no connected socket, running is cleared, which ends this loop and the
                    // session's read loop.
                    this.session.running = false;
                }
            } else if (this.session.missedBeats == 0 && !this.session.heartbeatReceived) {
                if (this.session.socket != null) {
                    try {
                        if (this.session.bufferedIn != null) {
                            this.session.bufferedIn.close();
                            this.session.bufferedIn = null;
                        }
                        if (this.session.bufferedOut != null) {
                            this.session.bufferedOut.close();
                            this.session.bufferedOut = null;
                        }
                        this.session.socket.close();
                        this.session.socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.e("e", ".....mCreateSocket.....NotifyRunnable......run......." + this.session.connect());
                } else {
                    Log.e("e", ".....mCreateSocket.....NotifyRunnable......run......." + this.session.connect());
                }
            }
        }
    }
}
