/*
 * Runs its own loop over the activity's audioBuffer queue. Each frame loses its 16-byte header,
 * its Speex payload is decoded into 160-sample PCM blocks, and the blocks are written to an
 * AudioTrack opened once at 8000 Hz. Playback waits until more than 40 frames are queued, then
 * sleeps between frames to keep stream timestamps and wall-clock time in step. stopPlayback clears
 * running and drains the queue, and run releases the track when its loop ends. Opening and
 * releasing the track are synchronized so the two cannot interleave.
 */
package com.talveno.client.kivos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.p2p.st_AVDataInfo;
import com.decoder.util.SpeexCodec;

/**
 * Decodes Speex frames from audioBuffer and plays 8 kHz PCM in step with the stream timestamps.
 */
class AudioPlayThread implements Runnable{
    final PlaybackLiveActivity activity;
    /**
     * AudioBuf holds ten 320-short blocks; playFrame writes 160 shorts per decoded Speex frame, so
     * a payload of up to 20 Speex frames fits.
     */
    short[] AudioBuf = new short[320 * 10];
    short[] pcmBuf = new short[320];
    private AudioTrack audioTrack;
    private boolean audioOpen;
    /**
     * One st_AVDataInfo is reused for every frame, with setData called on each frame before its
     * fields are read.
     */
    st_AVDataInfo decoder = new st_AVDataInfo();
    // Set here rather than in run(), so a stopPlayback() before the thread starts is kept.
    volatile boolean running = true;
    /**
     * syncWallTime and syncStreamTime pair a wall-clock millisecond with the stream timestamp seen
     * at that moment; zero means not yet set.
     */
    long syncWallTime = 0;
    long nowTime = 0;
    long syncStreamTime = 0;


    /**
     * Counts frames passed to playFrame and wraps at 1000.
     */
    int count=0;

    AudioPlayThread(PlaybackLiveActivity activity){
        this.activity = activity;
    }

    /**
     * Decodes a payload of back-to-back Speex packets for codec ids 1, 3 and 1281; other ids are
     * ignored. Each pass decodes from the start of data, then shifts the rest down by frameSize
     * before the paced write.
     */
    private void playFrame(st_AVDataInfo frame, long PTS,byte[] data,int payloadLen) {
        switch (frame.getCodecID()) {
            case 1:
            case 3:
            case 1281: {
                int frameSize = frame.getSizeSpeexPacket();
                // Integer division drops a trailing partial packet; 130 bytes with 38-byte packets
                // gives 3 frames, and the 16 leftover bytes are not decoded.
                int frameCount = payloadLen / frameSize;
                int size = 0;
                for (int i = 0; i < frameCount; i++) {
                    int SpeexSize = SpeexCodec.my_speex_dec_decode(data, frameSize, pcmBuf);
                    if (SpeexSize >= 0) {
                        System.arraycopy(pcmBuf, 0, AudioBuf, size, 160);
                        size += 160;
                    }
                    // Shifting the remaining bytes to the front lets the decoder always read at
                    // offset 0; after frame i, payloadLen - frameSize*(i+1) bytes remain.
                    System.arraycopy(data, frameSize, data, 0, payloadLen - frameSize * (i + 1));
                }

                nowTime = System.currentTimeMillis();
                if (syncStreamTime == 0 || syncWallTime == 0) {
                    syncStreamTime = PTS;
                    syncWallTime = nowTime;
                }

                // stream time reversed, reset sync time
                if (nowTime < syncWallTime || PTS < syncStreamTime) {
                    syncStreamTime = PTS;
                    syncWallTime = nowTime;
                }

                // sleepTime is how far this frame's timestamp leads elapsed wall time: PTS 1200
                // against sync 1000 with 150 ms passed gives 50 ms.
                long sleepTime = (PTS - syncStreamTime) - (nowTime - syncWallTime );
                // Only leads between 10 and 100 ms are slept; a larger lead is played at once
                // rather than stalling the thread.
                if (sleepTime > 10 && sleepTime < 100) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                count++;
                if(count >= 1000){
                    // every 1000th frame is not written
                    count = 0;
                    break;
                }
                // size counts only successful decodes, so frames that fail are left out.
                audioTrack.write(AudioBuf, 0, size);
                break;
            }
        }

    }
    /**
     * Stops and frees the track only if one was opened, so a second call or a call before
     * createAudioTrack does nothing.
     */
    public synchronized void releaseAudioTrack(){
        if(audioOpen){
            if(audioTrack!=null){
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioOpen = false;
        }
    }

    /**
     * Opens a streaming track on the music stream only once. It returns false if a track is
     * already open, if the buffer size query reports an error, or if the constructor rejects the
     * arguments. The call in run passes 8000, 0, 1, which gives mono 16-bit PCM at 8 kHz.
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean createAudioTrack(
            int audioSampleRate,
            int audioChannel,
            int audioSamplesPerChannel) {

        if (!audioOpen) {
            int nAudioChannel = ((audioChannel == 1) ?
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO);

            int nAudioSPC = ((audioSamplesPerChannel == 1) ?
                    AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT);

            // The smallest buffer the platform accepts for these settings is used as the track
            // buffer.
            int bufferSize = AudioTrack.getMinBufferSize(audioSampleRate,
                    nAudioChannel, nAudioSPC);
            if (bufferSize == AudioTrack.ERROR_BAD_VALUE || bufferSize == AudioTrack.ERROR){
                return false;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        audioSampleRate, nAudioChannel, nAudioSPC,
                        bufferSize, AudioTrack.MODE_STREAM);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            audioTrack.play();
            audioOpen = true;
            return true;
        }

        return false;
    }

    /**
     * Clears running so the loop exits after its current pass, and drains pending frames so none
     * are left in the queue.
     */
    public void stopPlayback(){
        running = false;

        while(!activity.audioBuffer.isEmpty()){
            activity.audioBuffer.poll();
        }
    }

    @Override
    public void run() {
        // Starting from an empty queue drops frames that arrived before this thread ran.
        activity.audioBuffer.clear();
        boolean started=false;
        boolean initAudio=true;
        while(running){
            // By Java precedence this reads (queue not empty and ready) or audioOn, so audioOn
            // alone enters the branch even with an empty queue. In that case poll returns null and
            // the pass decodes nothing.
            if(!activity.audioBuffer.isEmpty() && activity.ready || activity.audioOn){
                // wait for the queue to fill before the first frame
                if(activity.audioBuffer.size() <= 40 && !started){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                byte[] frame = activity.audioBuffer.poll();
                if(frame!=null){

                    // The track is opened on the first real frame; initAudio is cleared even if
                    // opening fails, so a failed open is not retried.
                    if(initAudio){
                        if (createAudioTrack(8000, 0, 1)) {
                            audioTrack.play();
                        }
                        initAudio = false;
                    }
                    decoder.setData(frame);
                    int payloadLen = frame.length-16;
                    // Drops the 16-byte frame header so the payload starts at 0.
                    System.arraycopy(frame, 16, frame, 0, payloadLen);
                    long PTS = decoder.getTimeStamp();
                    playFrame(decoder, PTS,frame,payloadLen);

                }
                started = true;
            }
            else{
                try {
                    Thread.sleep(6);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after running is cleared, so the track is released on this thread.
        releaseAudioTrack();
        System.out.println("===ThreadPlayAudio exit.");
    }
}
