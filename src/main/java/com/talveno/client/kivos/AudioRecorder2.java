/*
 * Captures microphone audio on its own thread at 8000 Hz, 16-bit mono. It encodes the audio with
 * Speex in 320-byte (160-sample) frames and sends each batch through the activity's camApi on its
 * session handle. stop() clears the volatile recording flag, after which the loop exits and
 * releases the AudioRecord.
 */
package com.talveno.client.kivos;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.decoder.util.SpeexCodec;
import com.p2p.st_AVDataInfo;

class AudioRecorder2 implements Runnable {
    final DevicePushLiveActivity activity;
    private int minBufferSize;
    private int bytesRead;
    private int encodedSize;
    byte[] pcmBuffer;
    byte[] sendBuffer;
    byte payloadType;
    byte[] encodeOutput;
    volatile boolean recording;

    AudioRecorder2(DevicePushLiveActivity activity){
        this.activity = activity;
        this.minBufferSize = 0;
        this.bytesRead = 0;
        this.encodedSize = 38;
        // Room for two 320-byte PCM frames per read.
        this.pcmBuffer = new byte[640];
        // Receives the encoded frames back to back; at 38 bytes each, two frames take 76 bytes.
        this.sendBuffer = new byte[160];
        this.encodeOutput = new byte[40];
        this.payloadType = 2;
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.recording = true;
    }

    public void stop() {
        this.recording = false;
    }
    
    public void run() {
        this.minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); // bytes
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);  // bytes
        recorder.startRecording();
        
        st_AVDataInfo info = new st_AVDataInfo(3, payloadType, (byte) 38);
        while (this.recording) {
            this.bytesRead = recorder.read(pcmBuffer, 0, pcmBuffer.length);
            
            if (this.bytesRead > 0) {
                // Whole 320-byte frames read: 640 bytes gives 2, and a trailing partial frame is
                // not encoded.
                int frameCount = bytesRead / 320;
                int totalEncodedSize = 0;
                for (int i = 0; i < frameCount; i++) {
                    
                    if (i != 0) {
                        // The encoder always reads from offset 0, so frame i is first moved to the
                        // start of pcmBuffer; frame 0 is already there.
                        System.arraycopy(pcmBuffer, i * 320, pcmBuffer, 0, 320);
                    }
                    this.encodedSize = SpeexCodec.my_speex_enc_encode(pcmBuffer, 320, encodeOutput, encodeOutput.length);
                    System.arraycopy(encodeOutput, 0, sendBuffer, totalEncodedSize, this.encodedSize);
                    // Offsets accumulate so each encoded frame follows the previous one in
                    // sendBuffer.
                    totalEncodedSize += this.encodedSize;
                }
                info.setDataSize(totalEncodedSize);
                info.setTimeStamp(System.currentTimeMillis());
                
                this.activity.camApi.TALVENO_LibSendTalkData(this.activity.sessionHandle, sendBuffer, totalEncodedSize, 1, 1, 38);
            }
            
            // Checked again so a stop() during the read ends the loop without the 20 ms sleep.
            if (!this.recording) {
                break;
            }
            
            try {
                // Pauses 20 ms between reads, the length of one 160-sample frame at 8000 Hz.
                Thread.sleep(20L);
            } catch (InterruptedException localInterruptedException) {
                localInterruptedException.printStackTrace();
            }
        }
        
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
    }
}
