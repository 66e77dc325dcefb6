/*
 * Runs one TCP session with a push server whose host and port come from owner.prefs. run connects,
 * sends a login frame and starts a HeartbeatWatchdog thread, then reads frames until running turns
 * false. Type 6 requests the device list and is answered with type 11. Type 9 reports a device
 * event; it is acknowledged with type 10 and turned into sounds plus a delayed 1025 message to
 * owner.handler. Type 7 answers a heartbeat, and type 12 is only logged. The running, socket,
 * stream and health fields are shared with the watchdog thread and with ConnectionWatchdog.
 */
package com.talveno.client.kivos;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;

class DoorBellSocketClient implements Runnable {
    final CameraManager owner;
    Socket socket;
    BufferedInputStream bufferedIn;
    BufferedOutputStream bufferedOut;
    private InputStream socketIn;
    private OutputStream socketOut;
    private File logFile;
    FileOutputStream logStream;
    private Timer heartbeatTimer;
    private Thread heartbeatThread;
    /**
     * Cleared by a failed read or write, end of stream, closeStreams or the watchdog; both the
     * read loop and the watchdog loop stop once it is false.
     */
    boolean running;
    /**
     * Login identity: owner.getMacAddress() with :hj appended, copied to the start of each login
     * body.
     */
    String sessionId;
    /**
     * Sent as byte 65 of the login body; run replaces the initial 0 with owner.getLanguageCode()
     * before connecting.
     */
    int clientType;
    /**
     * Counts 10-second watchdog ticks; the watchdog resets it to 0 on every third tick, which is
     * when it sends a heartbeat or judges the link dead.
     */
    int missedBeats;
    /**
     * Set by each type-7 frame from the server and cleared when a heartbeat is sent. If it is
     * still false at the next third tick, the server did not answer.
     */
    boolean heartbeatReceived;
    /**
     * Cleared when the socket cannot be opened or a heartbeat goes unanswered. isHealthy then
     * reports false, so ConnectionWatchdog replaces this client.
     */
    boolean connectionHealthy;
    private boolean loggingEnabled;

    DoorBellSocketClient(final CameraManager owner) {
        super();
        this.owner = owner;
        this.socket = null;
        this.bufferedIn = null;
        this.bufferedOut = null;
        this.logFile = null;
        this.logStream = null;
        this.heartbeatTimer = null;
        this.heartbeatThread = null;
        this.running = true;
        this.sessionId = String.valueOf(owner.getMacAddress()) + ":hj";
        this.clientType = 0;
        this.missedBeats = 0;
        this.heartbeatReceived = true;
        this.connectionHealthy = true;
        this.loggingEnabled = true;
    }

    /**
     * A failed write clears running instead of throwing, so callers see the failure only through
     * isHealthy or the read loop ending.
     */
    void writeBytes(final BufferedOutputStream out, final byte[] payload, final int length) {
        try {
            out.write(payload, 0, length);
            out.flush();
        } catch (IOException e) {
            this.running = false;
            e.printStackTrace();
        }
    }

    // 8-byte header: version (2 bytes), message type, padding, body length at offset 4
    byte[] buildHeader(final byte[] versionInfo, final int msgType, final int contentLen) {
        final byte[] header = new byte[8];
        Arrays.fill(header, (byte) 0);
        // Only two length bytes are written, at offsets 4 and 5, so bytes 3, 6 and 7 stay zero.
        // For example, the 80-byte login body puts 80 into those two bytes.
        final byte[] lenBytes = ByteUtils.intToBytesN(contentLen, 2);
        header[0] = versionInfo[0];
        header[1] = versionInfo[1];
        header[2] = (byte) msgType;
        System.arraycopy(lenBytes, 0, header, 4, lenBytes.length);
        return header;
    }

    private Socket openSocket() {
        Socket sock = null;
        try {
            // Falls back to the given host and port when no push_host or push_port preference is
            // stored. A failure leaves sock null and marks the connection unhealthy.
            sock = new Socket(this.owner.prefs.getString("push_host", "203.0.113.10"), this.owner.prefs.getInt("push_port", 23456));
        } catch (UnknownHostException e) {
            this.connectionHealthy = false;
            e.printStackTrace();
        } catch (IOException e) {
            this.connectionHealthy = false;
            e.printStackTrace();
        }
        return sock;
    }

    private List<Map<String, String>> getDeviceList() {
        // Calls owner.loadCameras before returning owner.cameraList, so each use sees a freshly
        // loaded list.
        this.owner.loadCameras();
        return this.owner.cameraList;
    }

    private byte[] buildDeviceListPacket() {
        final List<Map<String, String>> cameras = this.getDeviceList();
        if (cameras != null && cameras.size() > 0) {
            final int count = cameras.size();
            // Layout: a 4-byte camera count at offset 0, four zero bytes, then one 96-byte block
            // per camera. Example: 2 cameras give 2*96+8 = 200 bytes, with the second block at
            // offset 104.
            final byte[] packet = new byte[count * 96 + 8];
            Arrays.fill(packet, (byte) 0);
            final byte[] countBytes = ByteUtils.intToBytesN(count, 4);
            System.arraycopy(countBytes, 0, packet, 0, countBytes.length);
            for (int i = 0; i < count; ++i) {
                final Map<String, String> camera = cameras.get(i);
                final String did = camera.get("dev_id");
                final String camName = camera.get("cam_name");
                final byte[] didBytes = did.getBytes();
                final byte[] nameBytes = camName.getBytes();
                // 96-byte block: device id at 0, name in the 32 bytes from 64
                final byte[] deviceBlock = new byte[96];
                System.arraycopy(didBytes, 0, deviceBlock, 0, didBytes.length);
                // The name is cut to 32 bytes so it ends at the block's last byte; the id is
                // copied at its full byte length from offset 0.
                System.arraycopy(nameBytes, 0, deviceBlock, 64, Math.min(nameBytes.length, 32));
                System.arraycopy(deviceBlock, 0, packet, i * 96 + 8, deviceBlock.length);
            }
            return packet;
        }
        // Returns null for an empty or missing list; run treats that as the end of the session.
        return null;
    }

    /**
     * Called by ConnectionWatchdog from another thread. Clearing running first makes the read loop
     * and the heartbeat watchdog stop. An IOException from any close skips the closes after it.
     */
    final void closeStreams() {
        this.running = false;
        try {
            if (this.bufferedIn != null) {
                this.bufferedIn.close();
            }
            if (this.bufferedOut != null) {
                this.bufferedOut.close();
            }
            if (this.socketIn != null) {
                this.socketIn.close();
            }
            if (this.socketOut != null) {
                this.socketOut.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the socket, wraps its streams and sends the login frame. It returns true once that
     * frame has been handed to writeBytes; a failed write shows only as running being false.
     * HeartbeatWatchdog also calls it to reconnect, which replaces socket and streams in place.
     */
    final boolean connect() {
        boolean result = false;
        this.socket = this.openSocket();
        if (this.socket != null && this.socket.isConnected()) {
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socketIn = this.socket.getInputStream();
                    this.bufferedIn = new BufferedInputStream(this.socketIn);
                    this.socketOut = this.socket.getOutputStream();
                    this.bufferedOut = new BufferedOutputStream(this.socketOut);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (this.logStream != null) {
                        try {
                            this.logStream.write("reconnection..........\n".getBytes());
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    return result;
                }
                // Login frame: version bytes 0 and 16, type 5 and an 80-byte body, 88 bytes in
                // all. The body is placed right after the 8-byte header.
                final byte[] version = {0, 16};
                final byte[] bodyData = this.buildLoginPacket(this.sessionId, this.clientType, 2, 3);
                final byte[] headerData = this.buildHeader(version, 5, bodyData.length);
                final byte[] loginPacket = new byte[headerData.length + bodyData.length];
                System.arraycopy(headerData, 0, loginPacket, 0, headerData.length);
                System.arraycopy(bodyData, 0, loginPacket, 8, bodyData.length);
                if (this.socket != null && this.socket.isConnected()) {
                    this.writeBytes(this.bufferedOut, loginPacket, loginPacket.length);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 80-byte body: session id from offset 0, command code at 64, client type at 65, session info
     * at 66, and the time zone offset at 68 cut to its low byte. Every other byte is zero.
     */
    private byte[] buildLoginPacket(final String sessionId, final int clientType, final int cmdCode, final int sessionInfo) {
        final byte[] loginData = new byte[80];
        Arrays.fill(loginData, (byte) 0);
        final byte[] sessionBytes = sessionId.getBytes();
        System.arraycopy(sessionBytes, 0, loginData, 0, sessionBytes.length);
        loginData[64] = (byte) cmdCode;
        loginData[65] = (byte) clientType;
        loginData[66] = (byte) sessionInfo;
        loginData[68] = (byte) this.owner.getTimeZoneOffset();
        return loginData;
    }

    /**
     * Loops because one read may return fewer bytes than asked. On end of stream or an exception
     * it clears running and returns early, leaving the rest of the buffer untouched.
     */
    public void readFully(final BufferedInputStream bis, final byte[] buffer, final int totalSize) {
        int bytesRead = 0;
        while (bytesRead < totalSize) {
            try {
                final int read = bis.read(buffer, bytesRead, totalSize - bytesRead);
                if (read == -1) {
                    this.running = false;
                    break;
                }
                bytesRead += read;
                continue;
            } catch (IndexOutOfBoundsException e) {
                this.running = false;
                System.out.print("IndexOutOfBoundsException......");
            } catch (IOException e) {
                this.running = false;
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * All four must hold. isConnected stays true after a connected socket is closed, so running
     * and connectionHealthy carry the failure signals.
     */
    public boolean isHealthy() {
        return this.running && this.socket != null && this.socket.isConnected() && this.connectionHealthy;
    }

    /**
     * Sends the same 88-byte login frame that connect sends, over the existing socket.
     */
    public void sendPing() {
        final byte[] version = {0, 16};
        final byte[] bodyData = this.buildLoginPacket(this.sessionId, this.clientType, 2, 3);
        final byte[] headerData = this.buildHeader(version, 5, bodyData.length);
        final byte[] pingPacket = new byte[headerData.length + bodyData.length];
        System.arraycopy(headerData, 0, pingPacket, 0, headerData.length);
        System.arraycopy(bodyData, 0, pingPacket, 8, bodyData.length);
        if (this.socket != null && this.socket.isConnected()) {
            this.writeBytes(this.bufferedOut, pingPacket, pingPacket.length);
        }
    }

    @Override
    public void run() {
        // With logging on, connection and heartbeat times are appended to the file mmLog in
        // external storage. If the file cannot be opened, logStream stays null and writes are
        // skipped.
        if (this.loggingEnabled) {
            this.logFile = new File(String.valueOf(Environment.getExternalStorageDirectory().getPath()) + File.separator + "mmLog");
            try {
                this.logStream = new FileOutputStream(this.logFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Set before connect so the login body carries the language code.
        this.clientType = this.owner.getLanguageCode();
        this.heartbeatTimer = new Timer();
        final boolean connected = this.connect();
        final Calendar cal = Calendar.getInstance();
        final String log = String.valueOf(cal.get(Calendar.YEAR)) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.DATE) + "." + cal.get(Calendar.HOUR_OF_DAY) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND) + "  Creat socket ...." + connected + "\n";
        try {
            if (this.logStream != null) {
                this.logStream.write(log.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("e", "..........NotifyRunnable......run......." + connected);
        if (connected) {
            final byte[] version = {0, 16};
            // The watchdog shares this object's fields and stops once running is false.
            this.heartbeatThread = new Thread(new HeartbeatWatchdog(this));
            this.heartbeatThread.start();
            while (this.running) {
                final byte[] header = new byte[8];
                this.readFully(this.bufferedIn, header, 8);
                // The type is at byte 2 and the body length is read from offset 4, matching
                // buildHeader. A negative length ends the session.
                final int bodyLength = ByteUtils.readInt(header, 4);
                if (bodyLength < 0) {
                    this.running = false;
                    break;
                }
                final byte[] body = new byte[bodyLength];
                // After a failed read, running is already false, but this pass still finishes with
                // the partly filled header and body before the loop test ends it.
                this.readFully(this.bufferedIn, body, bodyLength);
                // message type is at header[2]
                if (header[2] == 6) {
                    // The reply is a type-11 frame wrapping the device list. With no cameras, or a
                    // socket no longer connected, the loop ends and the session closes.
                    final byte[] packet = this.buildDeviceListPacket();
                    if (packet == null) {
                        break;
                    }
                    final byte[] responseHeader = this.buildHeader(version, 11, packet.length);
                    final byte[] response = new byte[responseHeader.length + packet.length];
                    System.arraycopy(responseHeader, 0, response, 0, responseHeader.length);
                    System.arraycopy(packet, 0, response, 8, packet.length);
                    if (this.socket == null || !this.socket.isConnected()) {
                        break;
                    }
                    this.writeBytes(this.bufferedOut, response, response.length);
                } else if (header[2] == 12 && body.length >= 4) {
                    Log.e("e", ".....\u6ce8(int)mheads[2] == 12........" + ByteUtils.readUnsignedInt(body, 0));
                } else if (header[2] == 9 && body.length >= 84) {
                    final String devid = new String(body, 0, 64).trim();
                    final byte[] imageData = new byte[4];
                    System.arraycopy(body, 68, imageData, 0, 4);
                    Log.e("e", ".....dev_id...." + devid);
                    Log.e("e", ".....devType...." + body[64]);
                    ByteUtils.readInt(body, 80);
                    // Acknowledgement: an 8-byte header with type 10 and length 8, followed by
                    // body bytes 72..79, 16 bytes in all.
                    final byte[] replyPacket = new byte[16];
                    final byte[] replyHeader = this.buildHeader(version, 10, 8);
                    System.arraycopy(replyHeader, 0, replyPacket, 0, replyHeader.length);
                    System.arraycopy(body, 72, replyPacket, 8, 8);
                    if (this.socket == null || !this.socket.isConnected()) {
                        break;
                    }
                    this.writeBytes(this.bufferedOut, replyPacket, 16);
                    // Alerts only while eventsEnabled; getDeviceList reloads the cameras before
                    // searching them for the id.
                    if (this.owner.eventsEnabled) {
                        String name = null;
                        boolean found = false;
                        int i = 0;
                        if (this.getDeviceList() != null) {
                            while (i < this.owner.cameraList.size()) {
                                final Map<String, String> camera = this.owner.cameraList.get(i);
                                if (devid.equals(camera.get("dev_id"))) {
                                    name = camera.get("cam_name");
                                    found = true;
                                    break;
                                }
                                ++i;
                            }
                        }
                        if (found) {
                            // Kind 1 plays the knock sound, looping, only when no call has
                            // disabled motion alerts; silent mode gives one vibration instead.
                            if (body[65] == 1 && !this.owner.motionDisabled) {
                                if (this.owner.isSilent()) {
                                    this.owner.vibrator.vibrate(new long[]{100L, 10L, 100L, 1000L}, -1);
                                } else {
                                    if (!this.owner.motionDisabled) {
                                        this.owner.loopAlarm = true;
                                    } else {
                                        this.owner.loopAlarm = false;
                                    }
                                    this.owner.playAlarm(this.owner.alarmPlayer, this.owner.context, R.raw.door_knock, this.owner.loopAlarm);
                                }
                            } else if (body[65] == 2) {
                                Log.e("e", ".....mesige....alarm ....");
                                int chimeCount = 0;
                                do {
                                    ++chimeCount;
                                    if (this.owner.isSilent()) {
                                        this.owner.vibrator.vibrate(new long[]{100L, 10L, 100L, 1000L}, -1);
                                    } else {
                                        this.owner.playAlarm(this.owner.alarmPlayer, this.owner.context, R.raw.baojing, true);
                                    }
                                } while (chimeCount != 3);
                            } else if (body[65] == 3) {
                                if (this.owner.isSilent()) {
                                    this.owner.vibrator.vibrate(new long[]{100L, 10L, 100L, 1000L}, -1);
                                } else {
                                    if (!this.owner.motionDisabled) {
                                        this.owner.loopAlarm = true;
                                    } else {
                                        this.owner.loopAlarm = false;
                                    }
                                    this.owner.playAlarm(this.owner.alarmPlayer, this.owner.context, R.raw.glory, this.owner.loopAlarm);
                                }
                            }
                            // During a call only kind 2 goes on to open the live view; every other
                            // kind skips the delayed 1025 message.
                            if (body[65] != 2 && this.owner.motionDisabled) {
                                continue;
                            }
                            // DoorBellHandler receives 1025 two seconds later on its own thread
                            // and opens the live view for devid.
                            final Message alarmMsg = this.owner.handler.obtainMessage(1025);
                            alarmMsg.obj = devid;
                            this.owner.handler.sendMessageDelayed(alarmMsg, 2000L);
                        }
                    }
                }
                else if (header[2] == 7) {
                    this.heartbeatReceived = true;
                    Log.e("e", "heartbeat.....mheads[2] == 7........");
                    if (this.loggingEnabled && this.logStream != null) {
                        Log.e("e", "write heart ...............");
                        final Calendar now = Calendar.getInstance();
                        final String heartMsg = String.valueOf(now.get(Calendar.YEAR)) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DATE) + "." + now.get(Calendar.HOUR_OF_DAY) + "." + now.get(Calendar.MINUTE) + "." + now.get(Calendar.SECOND) + "\n";
                        try {
                            this.logStream.write(heartMsg.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
            }
            // An IOException from any close skips the remaining steps, including cancelling
            // heartbeatTimer.
            try {
                if (this.logStream != null) {
                    this.logStream.close();
                    this.logStream = null;
                }
                // The heartbeat watchdog may already have closed and cleared these.
                if (this.bufferedOut != null) {
                    this.bufferedOut.close();
                }
                if (this.bufferedIn != null) {
                    this.bufferedIn.close();
                }
                if (this.socket != null) {
                    this.socket.close();
                }
                this.bufferedOut = null;
                this.bufferedIn = null;
                this.socket = null;
                this.heartbeatTimer.cancel();
                this.heartbeatTimer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Connect failed, so no watchdog thread was started and only the timer and log file
            // need releasing.
            this.heartbeatTimer.cancel();
            if (this.logStream != null) {
                try {
                    this.logStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
