/*
 * Drains audio packets from the activity's audioQueue on its own thread, decodes their Speex
 * payload to 16-bit PCM and writes it to an AudioTrack opened on the first usable packet. run
 * hands each whole packet to packetReader before stripping its 16-byte header, so the header
 * fields are read from the original layout. playPacket paces output by comparing packet timestamps
 * with wall-clock time, against a base pair that is reset on the first packet or whenever either
 * clock goes backwards. stop clears running and empties the queue, after which the loop exits and
 * release closes the track.
 */
package com.talveno.client.kivos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.decoder.util.SpeexCodec;
import com.p2p.st_AVDataInfo;

class AudioPlayer implements Runnable {
    final DeviceLiveActivity activity;
    private AudioTrack audioTrack;
    /**
     * Holds up to 3200 samples, that is 20 decoded frames of 160 samples, which caps how many
     * frames one packet can yield.
     */
    short[] decodeBuffer;
    /**
     * Receives one decoded frame; only its first 160 samples are copied out.
     */
    short[] pcmOut;
    st_AVDataInfo packetReader;
    private boolean playing;
    private volatile boolean running;
    /**
     * Pacing reference: the packet timestamp and wall time at the last reset, where 0 means unset.
     */
    long baseStamp = 0;
    long baseWallTime = 0;
    long wallTime = 0;
    /**
     * Counts played packets and wraps back to 0 at 1000.
     */
    int frameCount = 0;
    Object lock = new Object();

    AudioPlayer(DeviceLiveActivity activity) {
        this.activity = activity;
        this.decodeBuffer = new short[3200];
        this.pcmOut = new short[320];
        this.packetReader = new st_AVDataInfo();
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.running = true;
    }

    /**
     * Decodes dataLen bytes of speexData as consecutive unitSize-byte Speex frames and writes the
     * PCM to the track; other codec IDs are ignored. speexData is consumed in place: after each
     * frame the remaining bytes are shifted to index 0, so the decoder always reads from the
     * start.
     */
    private void playPacket(st_AVDataInfo packetHeader, long stamp, byte[] speexData, int dataLen) {
        switch (packetHeader.getCodecID()) {
            case 1:
            case 3:
            case 1281:
                int unitSize = packetHeader.getSizeSpeexPacket();
                // A zero unit size would divide by zero below, and an empty payload has nothing to
                // decode.
                if (unitSize <= 0 || dataLen <= 0) {
                    return;
                }
                // Whole units in the payload, capped at 20 so decodeBuffer cannot overflow; e.g.
                // 120 bytes with 38-byte units gives 3 frames, and the 6 trailing bytes are
                // dropped.
                int frameCount = Math.min(dataLen / unitSize, this.decodeBuffer.length / 160);
                int writePos = 0;
                for (int i = 0; i < frameCount; i++) {
                    int ret = SpeexCodec.my_speex_dec_decode(speexData, unitSize, this.pcmOut);
                    // A failed decode copies nothing, so writePos advances only for good frames.
                    if (ret >= 0) {
                        System.arraycopy(this.pcmOut, 0, this.decodeBuffer, writePos, 160);
                        writePos += 160;
                    }
                    // The byte count shrinks by one unit per pass; on the last pass of the
                    // 120-byte example it is 120 - 3*38 = 6.
                    System.arraycopy(speexData, unitSize, speexData, 0, dataLen - ((i + 1) * unitSize));
                }
                this.wallTime = System.currentTimeMillis();
                // First packet, or the base was cleared: take this packet as the reference.
                if (this.baseStamp == 0 || this.baseWallTime == 0) {
                    this.baseStamp = stamp;
                    this.baseWallTime = this.wallTime;
                }
                // If either clock runs backwards the offset would be meaningless, so the reference
                // restarts.
                if (this.wallTime < this.baseWallTime || stamp < this.baseStamp) {
                    this.baseStamp = stamp;
                    this.baseWallTime = this.wallTime;
                }
                // Wait until the packet's timestamp catches up with the wall clock.
                long offset = (stamp - this.baseStamp) - (this.wallTime - this.baseWallTime);
                // E.g. a stamp 1000 past baseStamp after 940 ms of wall time gives offset 60, so
                // the thread sleeps 60 ms; offsets of 10 or less, or 100 or more, play at once.
                if (offset > 10 && offset < 100) {
                    try {
                        Thread.sleep(offset);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.frameCount++;
                if (this.frameCount >= 1000) {
                    this.frameCount = 0;
                }
                // writePos counts samples, which is the unit write(short[], ...) takes.
                this.audioTrack.write(this.decodeBuffer, 0, writePos);
                return;
            default:
                return;
        }
    }

    /**
     * Stops and frees the track only if startTrack opened one; a second call does nothing because
     * playing is already false.
     */
    public synchronized void release() {
        if (this.playing) {
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
            this.playing = false;
        }
    }

    /**
     * Opens a streaming AudioTrack on the music stream with the platform's minimum buffer and
     * starts it. It returns false if a track is already playing, if getMinBufferSize rejects the
     * format, or if the constructor throws.
     */
    public synchronized boolean startTrack(int sampleRate, int channelConfig, int encodingConfig) {
        boolean started = false;
        synchronized (this) {
            if (!this.playing) {
                // channelConfig 1 selects stereo and any other value mono; encodingConfig 1
                // selects 16-bit PCM and any other value 8-bit.
                int channel = channelConfig == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
                int encoding = encodingConfig == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, encoding);
                if (bufferSize != AudioTrack.ERROR_BAD_VALUE && bufferSize != AudioTrack.ERROR) {
                    try {
                        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, encoding, bufferSize, AudioTrack.MODE_STREAM);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return false;
                    }
                    this.audioTrack.play();
                    this.playing = true;
                    started = true;
                }
            }
        }
        return started;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * run's loop exits at its next check of running; packets still queued are discarded.
     */
    public void stop() {
        this.running = false;
        while (!this.activity.audioQueue.isEmpty()) {
            this.activity.audioQueue.poll();
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        // Drops packets queued before this thread began, so playback starts with fresh data.
        this.activity.audioQueue.clear();
        boolean firstPacket = true;
        while (this.running) {
            // Polls every 6 ms while idle instead of blocking, so a cleared running flag is seen
            // quickly.
            if (this.activity.audioQueue.isEmpty()) {
                try {
                    Thread.sleep(6L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                byte[] audioData = this.activity.audioQueue.poll();
                // Packets no longer than the 16-byte header carry no payload and are skipped.
                if (audioData != null && audioData.length >= 16) {
                    if (firstPacket) {
                        // The track opens on the first valid packet at 8000 Hz, mono (0) and
                        // 16-bit (1).
                        if (startTrack(8000, 0, 1)) {
                            this.audioTrack.play();
                        }
                        firstPacket = false;
                    }
                    // Parsed before the shift below, so the timestamp and codec come from the
                    // intact header.
                    this.packetReader.setData(audioData);
                    // Strip the 16-byte frame header.
                    int dataLen = audioData.length - 16;
                    System.arraycopy(audioData, 16, audioData, 0, dataLen);
                    playPacket(this.packetReader, this.packetReader.getTimeStamp(), audioData, dataLen);
                }
            }
        }
        // The track is freed on this thread once the loop ends.
        release();
    }
}
