/*
 * Runs a decode loop over the activity's videoBuffer queue. While fewer than 10 frames are queued
 * and audio is off, it waits and requests the wait dialog through message 1111. Otherwise it polls
 * each frame, drops frames until a key frame, strips the 16-byte header and feeds the H264 codec
 * until the payload is used up. Each decoded picture fills an RGB565 bitmap that is rebuilt when
 * the width changes, is paced against stream timestamps, and odd-numbered pictures go to
 * onBitmapReady. fps and kbps are published after each window of more than three seconds.
 * stopPlayback clears running and drains the queue, and run frees the codec on exit.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;

import com.p2p.st_AVDataInfo;
import com.decoder.util.H264Codec;

import java.nio.ByteBuffer;

/**
 * Decodes H264 frames from videoBuffer into an RGB565 bitmap, paced by timestamps, and measures
 * fps and kbps.
 */
class VideoPlayThread implements Runnable {
    final PlaybackLiveActivity activity;
    // Set here rather than in run(), so a stopPlayback() before the thread starts is kept.
    volatile boolean running = true;
    long startTime = 0;
    st_AVDataInfo decoder = new st_AVDataInfo();
    /**
     * Stays true until the first frame whose flag is 0; frames with a nonzero flag before that are
     * dropped.
     */
    boolean waitingForKeyFrame = true;
    /**
     * Filled by H264Decode: index 0 above zero means a picture was produced, and indexes 2 and 3
     * hold its width and height.
     */
    int[] outParams = new int[4];
    /**
     * Two bytes per pixel up to 1280x720, which matches the RGB565 size; a larger stream gets a
     * larger buffer before it is decoded.
     */
    byte[] yuvBuffer = new byte[1280 * 720 * 2];

    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * Bytes per picture at two per pixel: 640x480 gives 614400, the size of an RGB565 bitmap of
     * those dimensions.
     */
    int yuvSize = 0;
    /**
     * Starts at 640x480 and is replaced once a decoded picture reports a different width.
     */
    Bitmap videoBitmap = Bitmap.createBitmap(640, 480,
            Bitmap.Config.RGB_565);
    ByteBuffer buffer = ByteBuffer.wrap(yuvBuffer);

    long syncWallTime = 0;
    long nowTime = 0;
    long syncStreamTime = 0;

    /**
     * Holds InitCodec's result; decodeFrame returns early while it is negative.
     */
    private int handle = -1;
    volatile boolean codecInitialized = false;

    /**
     * frameCount decides which pictures are shown; frameCounter and bitSum are reset at the start
     * of each measuring window, which begins at lastTime.
     */
    private int frameCount = 0;
    private int frameCounter = 0;
    private long lastTime = 0;
    private int bitSum = 0;

    VideoPlayThread(PlaybackLiveActivity activity) {
        this.activity = activity;
    }

    /**
     * Handles one queued frame. The activity's lastTime receives every frame's timestamp, dropped
     * ones included, and bitSum counts whole frame lengths including the header.
     */
    private void decodeFrame(byte[] frame) {
        bitSum += frame.length;
        decoder.setData(frame);

        activity.lastTime = decoder.getTimeStamp();

        int frameType = decoder.getCodecID();
        switch (frameType) {
            case 1:
            case 3: {
                if(handle < 0){
                    return;
                }

                if (waitingForKeyFrame && decoder.getFlag() != 0) {
                    break;
                }
                waitingForKeyFrame = false;


                int actualSize = 0;
                int index = -1;

                // leftSize is the header's stated payload size, so any bytes in the array past it
                // are ignored.
                int leftSize = decoder.getDataSize();
                //getting the start of h264 stream
                System.arraycopy(frame, 16, frame, 0, frame.length - 16);

                // H264Decode may consume only part of the payload per call, so the loop repeats
                // until leftSize reaches zero or the decoder returns a negative size.
                while (leftSize > 0) {
                    int[] iSize = new int[2];
                    // Only frames with flag 0 are probed for dimensions; for other frames index
                    // stays -1 and no restart happens.
                    if (decoder.getFlag() == 0) {
                        index = H264Codec.PreGetWHFromIFrame(
                                frame, leftSize, iSize, 2);
                    }
                    if (index >= 0){
                        // A probed size that differs from the current picture restarts the codec
                        // and grows yuvBuffer if needed: 1920x1080 needs 4147200 bytes, more than
                        // the initial 1843200.
                        if (iSize[0] != videoWidth
                                || iSize[1] != videoHeight) {
                            H264Codec.UninitCodec();
                            handle = H264Codec.InitCodec((byte) 1);
                            if (iSize[0] * iSize[1] * 2 > yuvBuffer.length)
                                yuvBuffer = new byte[iSize[0] * iSize[1] * 2];
                        }
                    }

                    actualSize = H264Codec.H264Decode(yuvBuffer,
                            frame, leftSize, outParams);
                    if (actualSize < 0) {
                        break;
                    }

                    if (!running) {
                        break;
                    }

                    if (outParams[0] > 0) {
                        if (outParams[2] > 0
                                && outParams[2] != videoWidth) {
                            // After a first picture exists, a width change decodes the same input
                            // once more before the new size is stored.
                            if (videoWidth != 0) {
                                H264Codec.H264Decode(yuvBuffer, frame,
                                        leftSize, outParams);
                            }
                            videoWidth = outParams[2];
                            videoHeight = outParams[3];

                            yuvSize = videoWidth * videoHeight * 2;
                            if (videoBitmap != null) {
                                // Recycling frees the old bitmap's pixel memory before its
                                // replacement is allocated.
                                videoBitmap.recycle();
                            }
                            videoBitmap = null;
                            videoBitmap = Bitmap.createBitmap(videoWidth,
                                    videoHeight, Bitmap.Config.RGB_565);
                        }

                        long PTS = decoder.getTimeStamp();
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

                        // Same pacing as the audio thread but with leads up to 500 ms slept: a
                        // frame 40 ms ahead waits 40 ms, and one 600 ms ahead is shown at once.
                        long sleepTime = (PTS - syncStreamTime) - (nowTime - syncWallTime);
                        if (sleepTime > 10 && sleepTime < 500) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Wrapping only yuvSize bytes makes copyPixelsFromBuffer read exactly one
                        // picture.
                        buffer = ByteBuffer.wrap(yuvBuffer, 0, yuvSize);
                        videoBitmap.copyPixelsFromBuffer(buffer);
                        frameCount++;
                        // Only the 1st, 3rd, 5th and later odd-numbered pictures reach
                        // onBitmapReady, halving the display rate, while every picture still
                        // counts toward fps.
                        if (frameCount % 2 == 1) {
                            this.activity.onBitmapReady(videoBitmap, 0);
                        }

                        frameCounter++;

                        long nowTimeF = System.currentTimeMillis();
                        if (lastTime == 0)
                            lastTime = nowTimeF;
                        // With 90 pictures and 393216 bytes over 3200 ms, fps is 90 / 3.2 = 28.125
                        // and kbps is 393216 * 8 / 3.2 / 1024 = 960.
                        if (nowTimeF - lastTime > 3000) {
                            activity.fps = frameCounter * 1.0
                                    / ((nowTimeF - lastTime) / 1000.0);
                            activity.kbps = bitSum * 8
                                    / ((nowTimeF - lastTime) / 1000.0)
                                    / 1024.0;
                            lastTime = nowTimeF;
                            frameCounter = 0;

                            bitSum = 0;
                        }
                    }

                    // The consumed bytes are subtracted, and the rest moves to offset 0 so the
                    // next call starts at the new front.
                    leftSize -= actualSize;
                    if (leftSize > 0)
                        System.arraycopy(frame, actualSize, frame, 0,
                                leftSize);

                }
            }
            break;
        }
    }

    /**
     * Clears running so the loop and any decode in progress stop, and drains pending frames from
     * the queue.
     */
    public void stopPlayback() {
        running = false;

        while (!activity.videoBuffer.isEmpty()) {
            activity.videoBuffer.poll();
        }
    }

    /**
     * Returns the codec id of the last frame passed to setData, not a count of queued frames.
     */
    public int getQueuedCount(){
        return decoder.getCodecID();
    }

    @Override
    public void run() {
        System.out.println("----ThreadPlayVideo going...");
        // The codec is opened before the loop and freed by UninitCodec after it.
        handle = H264Codec.InitCodec((byte) 1);
        activity.videoBuffer.clear();
        buffer.clear();

        while (running) {
            // With audio off and fewer than 10 frames queued, ready is cleared, the wait dialog is
            // requested and the loop pauses 4 s. With audio on it carries on and may poll an empty
            // queue.
            if (activity.videoBuffer.isEmpty() || activity.videoBuffer.size() < 10) {
                if (!activity.audioOn) {
                    activity.ready = false;
                    activity.uiHandler.sendEmptyMessage(1111);
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }
            // At 30 or more queued frames ready is set, which the audio thread's start condition
            // also reads.
            if (activity.videoBuffer.size() >= 30) {
                activity.ready = true;
                if (activity.waitDialog != null) {
                    activity.waitDialog.dismiss();
                }

            }

            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }

            if (activity.waitDialog != null)
                activity.waitDialog.dismiss();

            byte[] frame = activity.videoBuffer.poll();

            if (frame != null) {
                decodeFrame(frame);
            }
        }

        H264Codec.UninitCodec();
        System.out.println("===ThreadPlayVideo exit.");

    }
}
