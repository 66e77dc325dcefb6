/*
 * Captures microphone audio at 8000 Hz, mono, 16-bit on its own thread, Speex-encodes it in
 * 320-byte (160-sample) frames and sends each batch to the device through the activity's camApi
 * session. Each pass reads up to 640 bytes, encodes every whole frame in them, sends the joined
 * output and sleeps 20 ms. When stop clears running, the loop ends and the recorder is stopped and
 * released on the same thread.
 */
package com.talveno.client.kivos;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.decoder.util.SpeexCodec;
import com.p2p.st_AVDataInfo;

class AudioRecorder implements Runnable {
    final DeviceLiveActivity activity;
    private int encodedLen;
    /**
     * Collects the joined encoder output of one read, up to two frames.
     */
    byte[] encodedBuffer;
    Object lock;
    private int minBufferSize;
    byte[] pcmBuffer;
    byte payloadType;
    private int readCount;
    volatile boolean running;
    byte[] speexOut;

    AudioRecorder(DeviceLiveActivity activity) {
        this.activity = activity;
        this.minBufferSize = 0;
        this.readCount = 0;
        this.encodedLen = 38;
        this.pcmBuffer = new byte[640];
        this.encodedBuffer = new byte[160];
        // Scratch output for one encoded frame; its length is passed to the encoder as the
        // capacity.
        this.speexOut = new byte[40];
        this.lock = new Object();
        this.payloadType = (byte) 2;
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize);
        audioRecord.startRecording();
        // Header built with codec 3, the payload type and 38; its size and timestamp are refreshed
        // for every batch.
        st_AVDataInfo avHead = new st_AVDataInfo(3, this.payloadType, (byte) 38);
        while (true) {
            if (this.running) {
                // read returns the number of bytes read or a negative error code; only positive
                // counts are encoded.
                this.readCount = audioRecord.read(this.pcmBuffer, 0, this.pcmBuffer.length);
                if (this.readCount > 0) {
                    // Encode the captured PCM in 320-byte frames.
                    int frameCount = this.readCount / 320;
                    int encodedBufferPos = 0;
                    for (int n = 0; n < frameCount; n++) {
                        if (n != 0) {
                            // The encoder is always given the buffer's start, so frame n is moved
                            // there first; a full 640-byte read gives 2 frames, and the second is
                            // copied from offset 320, while a 500-byte read gives 1 frame and
                            // drops 180 bytes.
                            System.arraycopy(this.pcmBuffer, n * 320, this.pcmBuffer, 0, 320);
                        }
                        this.encodedLen = SpeexCodec.my_speex_enc_encode(this.pcmBuffer, 320, this.speexOut, this.speexOut.length);
                        // Frames are appended at whatever length the encoder returns, so they may
                        // differ in size.
                        System.arraycopy(this.speexOut, 0, this.encodedBuffer, encodedBufferPos, this.encodedLen);
                        encodedBufferPos += this.encodedLen;
                    }
                    avHead.setDataSize(encodedBufferPos);
                    avHead.setTimeStamp(System.currentTimeMillis());
                    // The count sent is the total encoded length, not the PCM length.
                    this.activity.camApi.TALVENO_LibSendTalkData(this.activity.sessionHandle, this.encodedBuffer, encodedBufferPos, 1, 1, 38);
                }
                // Rechecks running so a stop during the read ends the loop without the 20 ms
                // sleep.
                if (this.running) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
