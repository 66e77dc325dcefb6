/*
 * Plays device audio on its own thread. run() drains the activity's audioStream queue, where each
 * array holds a 16-byte header read through an st_AVDataInfo followed by Speex packets. playFrame
 * decodes those packets into 160-sample PCM frames, paces them against the header timestamps and
 * writes them to an AudioTrack. openTrack creates that track on the first packet, and stopTrack
 * releases it when the loop ends. stop() clears the volatile running flag and empties the queue
 * from another thread, while openTrack and stopTrack are synchronized on the player and share the
 * started flag.
 */
package com.talveno.client.kivos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.decoder.util.SpeexCodec;
import com.p2p.st_AVDataInfo;

class AudioPlayer2 implements Runnable {
    private AudioTrack track;
    /**
     * True between a successful openTrack and the next stopTrack; openTrack will not open a second
     * track while it is set.
     */
    private boolean started;
    final DevicePushLiveActivity activity;
    st_AVDataInfo reader;
    /**
     * Scratch output of one Speex decode, of which playFrame copies only the first 160 samples.
     */
    short[] frameBuffer;
    short[] pcmBuffer;
    private volatile boolean running;
    /**
     * Counts packets handled by playFrame and wraps to zero at 1000.
     */
    int frameCount;
    /**
     * Header timestamp and wall-clock time of the anchor packet that pacing is measured from; zero
     * means no anchor has been taken yet.
     */
    long baseTimestamp;
    long baseWallClock;
    long nowWallClock;  // NOTE: 可能是代表"此刻"/"现在"的时间

    AudioPlayer2(DevicePushLiveActivity activity){
        this.activity = activity;
        
        // Holds 20 decoded frames of 160 samples each (20 * 160 = 3200); playFrame grows it for a
        // longer packet.
        pcmBuffer = new short[3200];
        frameBuffer = new short[320];
        this.reader = new st_AVDataInfo();
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.running = true;
        this.baseWallClock = 0L;
        this.nowWallClock = 0L;
        this.baseTimestamp = 0L;
        this.frameCount = 0;
    }

    /**
     * The dataLen argument is the payload length after the 16-byte header was stripped; other codec
     * ids are dropped silently.
     */
    private void playFrame(st_AVDataInfo packetHeader, long timeStamp, byte[] buffer, int dataLen) {
        switch (packetHeader.getCodecID()) {
            default:
                return;
            case 1:
            case 3:
            case 1281:
                int unitSize = packetHeader.getSizeSpeexPacket();
                // Whole packets in the payload: for example 380 bytes with a 38-byte unit gives 10
                // frames, 1600 samples, which fits the initial 3200-sample buffer. A trailing
                // remainder shorter than a unit is not decoded.
                int nFrames = dataLen / unitSize;
                if (nFrames * 160 > this.pcmBuffer.length) {
                    this.pcmBuffer = new short[nFrames * 160];
                }
                int index = 0;
                for (int i = 0; i < nFrames; i++) {
                    // Every call decodes from offset 0 of buffer, so the shift below must move the
                    // next unit to the front before the next pass.
                    int nPcm = SpeexCodec.my_speex_dec_decode(buffer, unitSize, frameBuffer);
                    // Each decoded frame lands after the last one kept; a frame that fails to
                    // decode is skipped.
                    if (nPcm >= 0) {
                        System.arraycopy(frameBuffer, 0, pcmBuffer, index, 160);
                        index += 160;
                    }
                    // Moves the remaining units down by one unit; after the first of 10 units of
                    // 38 bytes, 342 bytes move to offset 0.
                    System.arraycopy(buffer, unitSize, buffer, 0, dataLen - (i + 1)
                            * unitSize);
                }
                this.nowWallClock = System.currentTimeMillis();
                // The first packet, or any packet seen while either anchor value is zero, becomes
                // the pacing anchor.
                if ((this.baseTimestamp == 0L) || (this.baseWallClock == 0L)) {
                    this.baseTimestamp = timeStamp;
                    this.baseWallClock = this.nowWallClock;
                }
                // A wall clock that ran backwards, or a timestamp earlier than the anchor,
                // re-anchors on this packet, which makes its sleep time 0.
                if ((this.nowWallClock < this.baseWallClock) || (timeStamp < this.baseTimestamp)) {
                    this.baseTimestamp = timeStamp;
                    this.baseWallClock = this.nowWallClock;
                }
                
                // How far this packet is ahead of real time: a timestamp 500 ms after the anchor
                // arriving 460 ms after it gives 40 ms.
                long sleepTime = timeStamp - this.baseTimestamp - (this.nowWallClock - this.baseWallClock);
                
                // Only leads from 11 to 99 ms are slept; smaller ones play at once and larger ones
                // are not waited for.
                if ((sleepTime > 10L) && (sleepTime < 100L)) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.frameCount += 1;
                if (this.frameCount >= 1000) {
                    this.frameCount = 0;
                    break;
                }
                // Writes only the samples actually decoded, so frames that failed to decode leave
                // no stale samples in the output.
                this.track.write(this.pcmBuffer, 0, index);
            break;
        }
    }
    
    public synchronized void stopTrack() {
        if (this.started) {
            if (this.track != null) {
                this.track.stop();
                this.track.release();
                this.track = null;
            }
            this.started = false;
        }
    }

    public synchronized boolean openTrack(int nSamplesPerSec, int nChannels, int nBitsPerSample) {
        // res starts false when a track is already open, so a repeated call returns false and
        // changes nothing.
        boolean res = !this.started;
        if (res) {
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            if (nChannels == 1) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }
            int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            if (nBitsPerSample == 1) {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            }
            // getMinBufferSize reports bad parameters as an error code, in which case openTrack
            // returns false without creating a track.
            int bufferSize = AudioTrack.getMinBufferSize(nSamplesPerSec, channelConfig, audioFormat);
            if (bufferSize != AudioTrack.ERROR_BAD_VALUE && bufferSize != AudioTrack.ERROR) {
                try {
                    this.track = new AudioTrack(AudioManager.STREAM_MUSIC, nSamplesPerSec, channelConfig, audioFormat,
                    bufferSize, AudioTrack.MODE_STREAM);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
                // Starts playback at once; in MODE_STREAM the writes from playFrame then feed it.
                this.track.play();
                this.started = true;
            } else {
                res = false;
            }
        }
        return res;
    }
    
    public boolean isRunning() {
        return this.running;
    }

    public void stop() {
        this.running = false;
        // Empties the shared queue from the caller's thread; run() also clears it when it starts.
        while (!this.activity.audioStream.isEmpty()) {
            this.activity.audioStream.poll();
        }
    }
    
    public void run() {
        boolean isFirstFrame = true;
        // Discards packets queued before this thread started.
        this.activity.audioStream.clear();
        
        while (this.running) {
            if (this.activity.audioStream.isEmpty()) {
                try {
                    // An empty queue is polled every 6 ms instead of blocking.
                    Thread.sleep(6L);
                    continue;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    continue;
                }
            }
            byte[] audioBuffer = this.activity.audioStream.poll();
            if (audioBuffer != null) {
                if (isFirstFrame) {
                    isFirstFrame = false;
                    // The track is opened lazily on the first packet, at 8000 samples per second.
                    if (openTrack(8000, 0, 1))
                        this.track.play();
                }
                // Parses the 16-byte header, then moves the payload to offset 0 as playFrame
                // expects, passing the payload length without the header.
                this.reader.setData(audioBuffer);
                int frameDataSize = audioBuffer.length - 16;
                System.arraycopy(audioBuffer, 16, audioBuffer, 0, frameDataSize);
                long timeStamp = this.reader.getTimeStamp();
                playFrame(this.reader, timeStamp, audioBuffer, frameDataSize);
            }
        }
        
        // Releases the track once stop() has ended the loop.
        stopTrack();
    }
}
