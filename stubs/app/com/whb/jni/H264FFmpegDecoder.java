// Stand-in for com.whb.jni.H264FFmpegDecoder, the JNI face of a native FFmpeg H.264 decoder (not
// available here): it decodes real H.264 (Annex B byte stream) with jcodec into RGB565 pixels.
package com.whb.jni;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class H264FFmpegDecoder {

	private static final H264FFmpegDecoder shared = new H264FFmpegDecoder();
	private static int handles = 0;

	private H264Decoder decoder;
	// decode buffer for the picture size the last SPS gave, in macroblocks
	private byte[][] planes;
	private int mbWidth;
	private int mbHeight;

	public static int InitH264Decoder() {
		return shared.init();
	}

	public static void UnInitH264Decoder() {
		shared.uninit();
	}

	public static int WPreGetWHFromIFrame(byte[] data, int len, int[] wh, int count) {
		return readSize(data, len, wh);
	}

	public static int H264decoders(byte[] in, int len, byte[] out, int[] info) {
		return shared.decode(in, len, out, info);
	}

	/**
	 * Starts a new decoder; returns its handle.
	 */
	public synchronized int init() {
		decoder = new H264Decoder();
		planes = null;
		synchronized (H264FFmpegDecoder.class) {
			return handles++;
		}
	}

	public synchronized void uninit() {
		decoder = null;
		planes = null;
	}

	/**
	 * Puts the picture width and height from the first SPS in the first len bytes into wh[0] and
	 * wh[1]; returns 1 when one was found, else -1.
	 */
	public static int readSize(byte[] data, int len, int[] wh) {
		SeqParameterSet sps = findSps(data, len);
		if (sps == null) {
			return -1;
		}
		int width = (sps.picWidthInMbsMinus1 + 1) << 4;
		int height = (sps.picHeightInMapUnitsMinus1 + 1) << (sps.frameMbsOnlyFlag ? 4 : 5);
		if (sps.frameCroppingFlag) {
			// 4:2:0 crop units are two pixels each way (one line for frames, two for fields)
			width -= (sps.frameCropLeftOffset + sps.frameCropRightOffset) << 1;
			height -= (sps.frameCropTopOffset + sps.frameCropBottomOffset) << (sps.frameMbsOnlyFlag ? 1 : 2);
		}
		wh[0] = width;
		wh[1] = height;
		return 1;
	}

	private static SeqParameterSet findSps(byte[] data, int len) {
		ByteBuffer buf = ByteBuffer.wrap(data, 0, len);
		ByteBuffer nal;
		while ((nal = H264Utils.nextNALUnit(buf)) != null) {
			if (nal.remaining() > 1 && NALUnit.read(nal.duplicate()).type == NALUnitType.SPS) {
				// readSPS unescapes in place, so it reads a copy and leaves the stream as it is
				ByteBuffer sps = ByteBuffer.allocate(nal.remaining());
				sps.put(nal);
				sps.flip();
				sps.get();
				return H264Utils.readSPS(sps);
			}
		}
		return null;
	}

	/**
	 * Decodes the access unit in the first len bytes of in. When a picture comes out, info[0] is 1,
	 * info[2] and info[3] are its width and height, and out holds it as RGB565, two bytes a pixel
	 * with the low byte first (as Bitmap.copyPixelsFromBuffer reads an RGB_565 bitmap); else
	 * info[0] is 0. Returns the bytes consumed (all of them), or -1 when the data does not decode
	 * or the picture does not fit in out.
	 */
	public synchronized int decode(byte[] in, int len, byte[] out, int[] info) {
		info[0] = 0;
		if (decoder == null || len <= 0) {
			return -1;
		}
		SeqParameterSet sps = findSps(in, len);
		if (sps != null && (planes == null || mbWidth != sps.picWidthInMbsMinus1 + 1
				|| mbHeight != sps.picHeightInMapUnitsMinus1 + 1)) {
			mbWidth = sps.picWidthInMbsMinus1 + 1;
			mbHeight = sps.picHeightInMapUnitsMinus1 + 1;
			int rows = sps.frameMbsOnlyFlag ? mbHeight : mbHeight * 2;
			planes = Picture.create(mbWidth << 4, rows << 4, ColorSpace.YUV420J).getData();
		}
		if (planes == null) {
			// no SPS seen yet: a picture cannot be decoded before the first key frame
			return len;
		}
		Picture yuv;
		try {
			yuv = decoder.decodeFrame(ByteBuffer.wrap(in, 0, len), planes);
		} catch (RuntimeException e) {
			return -1;
		}
		if (yuv == null) {
			return len;
		}
		yuv = yuv.cropped();
		int width = yuv.getWidth();
		int height = yuv.getHeight();
		if (width * height * 2 > out.length) {
			return -1;
		}
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
		byte[] px = rgb.getPlaneData(0);
		for (int i = 0, o = 0; o < width * height * 2; i += 3, o += 2) {
			// jcodec keeps 8-bit samples as value - 128
			int r = px[i] + 128;
			int g = px[i + 1] + 128;
			int b = px[i + 2] + 128;
			int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			out[o] = (byte) v;
			out[o + 1] = (byte) (v >> 8);
		}
		info[0] = 1;
		info[2] = width;
		info[3] = height;
		return len;
	}
}
