/*
 * Decodes the device's H.264 video on its own thread. run() initializes the native decoder, drains
 * the activity's videoStream queue and hands each packet to decodeData. decodeData parses the
 * 16-byte st_AVDataInfo header, waits for a key frame, decodes into RGB_565 pixels in
 * decodeBuffer, copies them into a bitmap and passes it to activity.onFrame. On each width change
 * it swaps in a bitmap of the new size and posts a quality label task; it also paces frames by
 * timestamp and updates kbps and fps. stop() clears running; run() then frees everything and
 * clears active.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;

import com.p2p.st_AVDataInfo;
import com.whb.jni.H264FFmpegDecoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class VideoDecoder2 implements Runnable {
    final DevicePushLiveActivity activity;
    private volatile boolean running;
    byte[] decodeBuffer;
    /**
     * True until the first packet with flag 0 arrives; earlier packets are dropped.
     */
    boolean awaitingKeyFrame;
    long startTime;
    st_AVDataInfo reader;
    /**
     * True until one key frame's size has been read from its stream data; afterwards key frames
     * take the size from the header's resolution code.
     */
    boolean needDimensions;
    /**
     * Filled by each decode: index 0 above zero means a picture was produced, and indexes 2 and 3
     * hold its width and height.
     */
    int[] frameInfo;
    Bitmap bitmap;
    ByteBuffer pixelBuffer;
    long baseTimestamp;
    long baseWallClock;
    long nowWallClock;  // NOTE: 可能是代表"此刻"/"现在"的时间
    int width;
    int height;
    int frameBytes; // NOTE: decodeBuffer 中的帧字节数吧
    public final int bufferSize;
    /**
     * Cleared only after run() has freed its resources, so isActive tells callers when the thread
     * is done.
     */
    private volatile boolean active;
    /**
     * Negative until the native decoder is initialized; decodeData drops video packets while it is
     * negative.
     */
    private int decoderHandle;
    /**
     * Set once a frame has been copied into bitmap; getBitmap returns null until then.
     */
    private boolean hasFrame;
    private int framesCount;
    /**
     * Start time and byte count of the current rate window that decodeData turns into kbps and
     * fps.
     */
    private long statsStart;
    private int bytesCount;
    
    public VideoDecoder2(DevicePushLiveActivity activity) {
        this.activity = activity;
        
        // Byte size of both the decoded-pixel buffer and pixelBuffer's backing array: a 1280x720
        // frame at 2 bytes per pixel (RGB_565).
        bufferSize = 1843200;
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.running = true;
        this.active = true;
        this.startTime = 0L;
        this.reader = new st_AVDataInfo();
        this.awaitingKeyFrame = true;
        this.needDimensions = true;
        this.frameInfo = new int[4];
        this.decodeBuffer = new byte[bufferSize];
        this.width = 0;
        this.height = 0;
        this.frameBytes = 0;
        // Placeholder 640x480 bitmap used until the first decoded width is known; the first width
        // change hands it to activity.lastBitmap.
        this.bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
        this.pixelBuffer = ByteBuffer.wrap(decodeBuffer);
        this.baseWallClock = 0L;
        this.nowWallClock = 0L;
        this.baseTimestamp = 0L;
        this.decoderHandle = -1;
        this.hasFrame = false;
        this.framesCount = 0;
        this.statsStart = 0L;
        this.bytesCount = 0;
    }

    private void decodeData(byte[] inputBuffer) {
        // Counts whole packets, headers included, toward the kbps figure.
        this.bytesCount += inputBuffer.length;
        
        this.reader.setData(inputBuffer);
        // Only header status 0 is decoded, and only codec ids 1 and 3 reach the decoder.
        if (this.reader.getStatus() == 0) {
            switch (this.reader.getCodecID()) {
                default:
                break;

            case 1:
            case 3:

                if (this.decoderHandle < 0) {
                    // NOTE: 不走下面的代码
                    break;
                }
                
                // 等待关键帧后再开始解码
                if ((!this.awaitingKeyFrame) || (this.reader.getFlag() == 0)) {
                    this.awaitingKeyFrame = false;
                } else {    // NOTE: 不走下面的代码
                    break;
                }
                
                int len = this.reader.getDataSize();
                // Moves the payload over the header to offset 0; len is the header's data size,
                // not the array length.
                System.arraycopy(inputBuffer, 16, inputBuffer, 0, inputBuffer.length - 16);
                long timestamp = 0L;
                int wh = 0;
                // One payload may hold several units; each pass decodes one and shifts the rest
                // down by the bytes it consumed.
                while (len > 0) {
                    wh = -1;
                    int[] widthHeight = new int[2];
                    // Flag 0 marks a key frame, the only case where the decoder can be
                    // re-initialized.
                    if (this.reader.getFlag() == 0) {
                        if (this.needDimensions) {
                            // The first key frame's size is parsed from the stream. Later ones map
                            // the resolution code: 0 gives 320x240, 1 gives 640x480, and any other
                            // code leaves 0x0.
                            wh = H264FFmpegDecoder.WPreGetWHFromIFrame(inputBuffer, len, widthHeight, 2);
                            if (wh > 0) {
                                this.needDimensions = false;
                            }
                        } else {
                            int nResolution = this.reader.getResolution();

                            if (nResolution == 0) {
                                widthHeight[0] = 320;
                                widthHeight[1] = 240;
                            } else if (nResolution == 1) {
                                widthHeight[0] = 640;
                                widthHeight[1] = 480;
                            }
                        }
                        // 分辨率变化时重新初始化解码器
                        if (((wh >= 0) || (!this.needDimensions)) && ((widthHeight[0] != this.width) || (widthHeight[1] != this.height))) {
                            H264FFmpegDecoder.UnInitH264Decoder();
                            this.decoderHandle = H264FFmpegDecoder.InitH264Decoder();
                        }
                    }
                    
                    wh = H264FFmpegDecoder.H264decoders(inputBuffer, len, this.decodeBuffer, this.frameInfo);
                    // A negative result ends this payload, and any remaining units are not
                    // decoded.
                    if (wh < 0) {
                        break;
                    }
                    if (!this.running) {
                        break;
                    }
                    if (this.frameInfo[0] > 0) {
                        
                        // A new width resizes the output: frameBytes becomes width*height*2, so
                        // 640x480 gives 614400 bytes.
                        if ((this.frameInfo[2] > 0) && (this.frameInfo[2] != this.width)) {
                            if (this.width != 0) {
                                // When a previous width existed, the same unit is decoded once
                                // more before the new size is taken.
                                H264FFmpegDecoder.H264decoders(inputBuffer, len, this.decodeBuffer, this.frameInfo);
                            }
                            
                            this.width = this.frameInfo[2];
                            this.height = this.frameInfo[3];
                            this.frameBytes = (this.width * this.height * 2);
                            
                            // A width of 320 or less shows the normal-quality label and sets
                            // isNormalMode.
                            if (this.width <= 320) {
                                this.activity.normalHdText.post(new ShowNormalQualityTask(this));
                                this.activity.isNormalMode = true;
                            } else {
                                this.activity.normalHdText.post(new ShowHdQualityTask(this));
                                this.activity.isNormalMode = false;
                            }
                            // The outgoing bitmap goes to activity.lastBitmap, and a bitmap
                            // already held there is recycled first.
                            if (this.activity.lastBitmap == null) {
                                this.activity.lastBitmap = this.bitmap;
                            } else {
                                this.activity.lastBitmap.recycle();
                                this.activity.lastBitmap = this.bitmap;
                            }
                            
                            this.bitmap = null;
                            this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
                        }
    
                        timestamp = this.reader.getTimeStamp();
                        this.nowWallClock = System.currentTimeMillis();
                        // Pacing works as in the audio player: the first frame anchors, a
                        // backwards clock or timestamp re-anchors, and only leads from 11 to 499
                        // ms are slept.
                        if ((this.baseTimestamp == 0L) || (this.baseWallClock == 0L)) {
                            this.baseTimestamp = timestamp;
                            this.baseWallClock = this.nowWallClock;
                        }
                        if ((this.nowWallClock < this.baseWallClock) || (timestamp < this.baseTimestamp)) {
                            this.baseTimestamp = timestamp;
                            this.baseWallClock = this.nowWallClock;
                        }
                        
                        // 按帧时间戳控制播放节奏
                        long sleepTime = timestamp - this.baseTimestamp - (this.nowWallClock - this.baseWallClock);
                        if ((sleepTime > 10L) && (sleepTime < 500L)) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                        
                        // Wraps just the first frameBytes, so copyPixelsFromBuffer reads exactly
                        // one frame of the bitmap's size.
                        this.pixelBuffer = ByteBuffer.wrap(this.decodeBuffer, 0, this.frameBytes);
                        this.bitmap.copyPixelsFromBuffer(this.pixelBuffer);
                        this.framesCount += 1;
                        this.hasFrame = true;
    
                        long currentTime = System.currentTimeMillis();
                        long elapsed = currentTime - this.statsStart;
                        // Rates are recomputed at most every 3 seconds: 120000 bytes and 45 frames
                        // over 3.0 s give 312.5 kbps and 15 fps.
                        if (elapsed > 3000L) {
                            double elapsedSeconds = elapsed / 1000.0D;
                            this.activity.kbps = (this.bytesCount * 8 / elapsedSeconds / 1024.0D);
                            this.activity.fps = (this.framesCount / elapsedSeconds);
                            this.statsStart = currentTime;
                            this.framesCount = 0;
                            this.bytesCount = 0;
                        }
                        
                        // onFrame receives the same bitmap object on every frame until the width
                        // changes.
                        this.activity.onFrame(this.bitmap, 0);
                    }
    
                    // wh is the number of bytes the decoder consumed; the rest is shifted to
                    // offset 0 for the next pass.
                    len -= wh;
                    if (len > 0) {
                        System.arraycopy(inputBuffer, wh, inputBuffer, 0, len);
                    }
                }
            }
        }
    }
    
    public Bitmap getBitmap() {
        return this.hasFrame ? this.bitmap : null;
    }

    public boolean hasFrame() {
        return this.hasFrame;
    }

    public boolean isActive() {
        return this.active;
    }

    public void stop() {
        this.running = false;
        while (!this.activity.videoStream.isEmpty()) {
            this.activity.videoStream.poll();
        }
    }

    public int getQueued() {
        return this.reader.getOnlineNum();
    }

    public void run() {
        this.decoderHandle = H264FFmpegDecoder.InitH264Decoder();
        
        this.activity.videoStream.clear();
        ((Buffer) this.pixelBuffer).clear();
        byte[] inputBuffer;
        while (this.running) {
            // An empty queue is polled every 4 ms.
            if (this.activity.videoStream.isEmpty()) {
                try {
                    Thread.sleep(4L);
                    continue;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } else {
                // startTime records when the first packet was taken and is not reset afterwards.
                if (this.startTime == 0L) {
                    this.startTime = System.currentTimeMillis();
                }
                
                inputBuffer = this.activity.videoStream.poll();
                
                if (inputBuffer != null) {
                    decodeData(inputBuffer);
                }
            }
        }
        
        // Resources are freed on the decoder's own thread after the loop, once decodeData can no
        // longer run.
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        
        this.pixelBuffer = null;
        this.decodeBuffer = null;
        
        H264FFmpegDecoder.UnInitH264Decoder();
        
        // Set last, so isActive stays true until the native decoder has been released.
        this.active = false;
    }
}
