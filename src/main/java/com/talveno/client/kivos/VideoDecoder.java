/*
 * Runs the live video pipeline on its own thread. run polls packets from the activity's
 * videoQueue, and decodePacket checks each 16-byte header, decodes the H.264 payload into
 * frameBuffer as 2-byte-per-pixel RGB_565 data, copies it into a bitmap and hands that bitmap to
 * the activity's drawFrame. Decoding starts at the first key frame; the decoder is restarted when
 * the key frame size changes, and the bitmap is rebuilt when the decoded width changes. Frames are
 * paced against packet timestamps, and kbps and fps are written back to the activity every 3
 * seconds.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;

import com.p2p.st_AVDataInfo;
import com.whb.jni.H264FFmpegDecoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class VideoDecoder implements Runnable {
    final DeviceLiveActivity activity;
    /**
     * Output capacity in bytes; a decoded size whose width*height*2 exceeds it is rejected before
     * the bitmap is rebuilt.
     */
    public final int frameSize;
    private volatile boolean running;
    byte[] frameBuffer;
    /**
     * Bytes in one decoded frame (width*height*2), used to wrap exactly one frame for the copy
     * into the bitmap.
     */
    int frameBytes;
    private int frameCount;
    /**
     * Set once the first frame has been copied into bitmap; getBitmap returns null until then.
     */
    private boolean hasFrame;
    int height;
    /**
     * Bytes and frames are counted from statsStartTime and reset each time stats are published.
     */
    private int byteCount = 0;
    private long statsStartTime = 0;
    private boolean firstFrame = true;
    /**
     * Starts true and is set to false by run only after cleanup has finished.
     */
    private volatile boolean finished = true;
    long startTime = 0;
    st_AVDataInfo packetReader = new st_AVDataInfo();
    /**
     * Stays -1 until run initialises the decoder; decodePacket drops video while it is negative.
     */
    private int decoderHandle = -1;
    int width = 0;
    /**
     * Cleared by the first packet whose flag is 0; packets before it are skipped.
     */
    boolean needKeyFrame = true;
    /**
     * True until a key frame's size has been probed from the bitstream; later key frames take
     * their size from the header's resolution field.
     */
    boolean needSizeProbe = true;
    /**
     * Filled by the decoder: index 0 above 0 means a frame was produced, and indices 2 and 3 hold
     * its width and height.
     */
    int[] sizeInfo = new int[4];
    /**
     * Starts at 640x480 and is replaced once the first decoded width is known.
     */
    Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
    /**
     * Wraps frameBuffer; it is rewrapped for each frame with length frameBytes.
     */
    ByteBuffer pixelBuffer;
    /**
     * Pacing reference: the packet timestamp and wall time at the last reset, where 0 means unset.
     */
    long baseStamp = 0;
    long baseWallTime = 0;
    long wallTime = 0;

    public VideoDecoder(DeviceLiveActivity activity) {
        this.activity = activity;
        this.frameSize = 1843200;
        this.frameBuffer = new byte[this.frameSize];
        this.pixelBuffer = ByteBuffer.wrap(this.frameBuffer);
        // Set here rather than in run(), so a stop() before the thread starts is kept.
        this.running = true;
    }

    /**
     * Decodes one queued packet. It validates the header and waits for a key frame, then calls the
     * decoder repeatedly, each call consuming read bytes from the front of the payload until none
     * remain. The payload is shifted in place, so data is altered.
     */
    private void decodePacket(byte[] data) {
        // Every byte counts toward the bitrate, including the header and packets that are then
        // dropped.
        this.byteCount += data.length;
        if (data.length < 16) {
            return;
        }
        this.packetReader.setData(data);
        // A packet whose header status is non-zero is dropped.
        if (this.packetReader.getStatus() != 0) {
            return;
        }
        switch (this.packetReader.getCodecID()) {
            case 1:
            case 3:
                // Skip everything until the first key frame arrives.
                if (this.decoderHandle < 0 || (this.needKeyFrame && this.packetReader.getFlag() != 0)) {
                    return;
                }
                // From here on, non-key frames are decoded too.
                this.needKeyFrame = false;
                // The header's size is trusted only as far as the array holds it; e.g. a 1016-byte
                // packet claiming 2000 bytes decodes 1000.
                int remaining = Math.min(this.packetReader.getDataSize(), data.length - 16);
                // Moves the payload to index 0, where every decoder call reads from.
                System.arraycopy(data, 16, data, 0, data.length - 16);
                while (remaining > 0) {
                    int[] wh = new int[2];
                    int probeReturnValue = -1;
                    // Size handling happens only for key frames (flag 0).
                    if (this.packetReader.getFlag() == 0) {
                        if (this.needSizeProbe) {
                            // Probes the first key frame's size from the bitstream; a positive
                            // result ends probing.
                            probeReturnValue = H264FFmpegDecoder.WPreGetWHFromIFrame(data, remaining, wh, 2);
                            if (probeReturnValue > 0) {
                                this.needSizeProbe = false;
                            }
                        } else {
                            // Resolution 0 maps to 320x240 and 1 to 640x480; other values leave wh
                            // at 0x0.
                            int resolution = this.packetReader.getResolution();
                            probeReturnValue = -1;
                            if (resolution == 0) {
                                wh[0] = 320;
                                wh[1] = 240;
                            } else if (resolution == 1) {
                                wh[0] = 640;
                                wh[1] = 480;
                            }
                        }
                        // Restart the decoder when the key frame size changes.
                        if ((probeReturnValue >= 0 || !this.needSizeProbe) && (wh[0] != this.width || wh[1] != this.height)) {
                            // E.g. a probed 640x480 differs from the initial width of 0, so the
                            // decoder is reinitialised before the first decode.
                            H264FFmpegDecoder.UnInitH264Decoder();
                            this.decoderHandle = H264FFmpegDecoder.InitH264Decoder();
                        }
                    }
                    // read is the number of input bytes consumed, and a negative value ends this
                    // packet; the running check lets stop cut a long packet short.
                    int read = H264FFmpegDecoder.H264decoders(data, remaining, this.frameBuffer, this.sizeInfo);
                    if (read < 0 || !this.running) {
                        break;
                    }
                    if (this.sizeInfo[0] > 0) {
                        // A new width means the frame size and bitmap must change.
                        if (this.sizeInfo[2] > 0 && this.sizeInfo[2] != this.width) {
                            // Rejects sizes that would overflow frameBuffer, with the long cast
                            // keeping the product from overflowing int; e.g. 1280x720 needs
                            // 1843200 bytes, exactly the capacity, so it passes.
                            if (this.sizeInfo[3] <= 0 || (long) this.sizeInfo[2] * this.sizeInfo[3] * 2 > this.frameBuffer.length) {
                                break;
                            }
                            // On a size change after the first one, the same input is decoded
                            // again, refreshing frameBuffer and sizeInfo before the new size is
                            // read from them.
                            if (this.width != 0) {
                                H264FFmpegDecoder.H264decoders(data, remaining, this.frameBuffer, this.sizeInfo);
                            }
                            this.width = this.sizeInfo[2];
                            this.height = this.sizeInfo[3];
                            this.frameBytes = this.width * this.height * 2;
                            // Widths up to 320 post the normal-quality task and set isNormalMode to
                            // true.
                            if (this.width <= 320) {
                                this.activity.normalHdView.post(new SwitchToNormalTask(this));
                                this.activity.isNormalMode = true;
                            } else {
                                this.activity.normalHdView.post(new SwitchToHdTask(this));
                                this.activity.isNormalMode = false;
                            }
                            // The old bitmap is kept as lastFrame while the one held there
                            // before is recycled.
                            if (this.activity.lastFrame == null) {
                                this.activity.lastFrame = this.bitmap;
                            } else {
                                this.activity.lastFrame.recycle();
                                this.activity.lastFrame = this.bitmap;
                            }
                            this.bitmap.recycle();
                            this.bitmap = null;
                            // Sized to the decoded frame, so each copy fills it with exactly
                            // frameBytes bytes.
                            this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
                        }
                        long stamp = this.packetReader.getTimeStamp();
                        this.wallTime = System.currentTimeMillis();
                        if (this.baseStamp == 0 || this.baseWallTime == 0) {
                            this.baseStamp = stamp;
                            this.baseWallTime = this.wallTime;
                        }
                        if (this.wallTime < this.baseWallTime || stamp < this.baseStamp) {
                            this.baseStamp = stamp;
                            this.baseWallTime = this.wallTime;
                        }
                        // Wait until the frame's timestamp catches up with the wall clock.
                        long sleepTime = (stamp - this.baseStamp) - (this.wallTime - this.baseWallTime);
                        // E.g. a frame 200 ms ahead of the wall clock sleeps 200 ms; a lead of 10
                        // or less, or of 500 or more, is shown at once.
                        if (sleepTime > 10 && sleepTime < 500) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Wraps one frame with position 0 and limit frameBytes, which is the range
                        // copyPixelsFromBuffer reads.
                        this.pixelBuffer = ByteBuffer.wrap(this.frameBuffer, 0, this.frameBytes);
                        this.bitmap.copyPixelsFromBuffer(this.pixelBuffer);
                        this.frameCount++;
                        this.hasFrame = true;
                        long currentTime = System.currentTimeMillis();
                        // Publishes stats every 3 seconds; e.g. 150000 bytes and 75 frames over
                        // 3.0 s give 150000*8/3/1024 ≈ 390.6 kbps and 25 fps.
                        if (currentTime - this.statsStartTime > 3000) {
                            double elapsed = (currentTime - this.statsStartTime) / 1000.0d;
                            this.activity.kbps = ((this.byteCount * 8) / elapsed) / 1024.0d;
                            this.activity.fps = this.frameCount / elapsed;
                            this.statsStartTime = currentTime;
                            this.frameCount = 0;
                            this.byteCount = 0;
                        }
                        // drawFrame receives the decoder's own bitmap, which the next frame
                        // overwrites.
                        this.activity.drawFrame(this.bitmap, 0);
                        // Message 1010 is sent once; setFirstFrame(true) re-arms it.
                        if (this.firstFrame) {
                            this.firstFrame = false;
                            this.activity.uiHandler.sendEmptyMessage(1010);
                        }
                    }
                    // Skips the consumed bytes and moves any leftover input to the front for the
                    // next decoder call.
                    remaining -= read;
                    if (remaining > 0) {
                        System.arraycopy(data, read, data, 0, remaining);
                    } else {
                        remaining = 0;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns the bitmap the decoder thread keeps overwriting, or null before the first frame.
     */
    public Bitmap getBitmap() {
        if (this.hasFrame) {
            return this.bitmap;
        }
        return null;
    }

    public void setFirstFrame(boolean value) {
        this.firstFrame = value;
    }

    public boolean hasFrame() {
        return this.hasFrame;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Clears running and discards queued packets; decodePacket also checks running between decoder
     * calls.
     */
    public void stop() {
        this.running = false;
        while (!this.activity.videoQueue.isEmpty()) {
            this.activity.videoQueue.poll();
        }
    }

    /**
     * Returns the online count from the header of the last parsed packet.
     */
    public int getBufferedCount() {
        return this.packetReader.getOnlineNum();
    }

    @Override // java.lang.Runnable
    public void run() {
        // The decoder is created on this thread before any packet is taken; until then
        // decodePacket drops video.
        this.decoderHandle = H264FFmpegDecoder.InitH264Decoder();
        // Packets queued before the start are discarded.
        this.activity.videoQueue.clear();
        ((Buffer) this.pixelBuffer).clear();
        while (this.running) {
            // Polls every 4 ms while idle, so a cleared running flag is seen quickly.
            if (this.activity.videoQueue.isEmpty()) {
                try {
                    Thread.sleep(4L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Records when the first packet was dequeued.
                if (this.startTime == 0) {
                    this.startTime = System.currentTimeMillis();
                }
                byte[] videoData = this.activity.videoQueue.poll();
                if (videoData != null) {
                    decodePacket(videoData);
                }
            }
        }
        // After the loop, the bitmap, buffers and decoder are released on this thread, and
        // finished is then set to false.
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.pixelBuffer = null;
        this.frameBuffer = null;
        H264FFmpegDecoder.UnInitH264Decoder();
        this.finished = false;
    }
}
