// Stand-in for com.decoder.util.H264Codec, the JNI face of a native H.264 decoder (not available
// here): it decodes real H.264 with jcodec, through the decoder that stands for
// com.whb.jni.H264FFmpegDecoder, with a decoder of its own.
package com.decoder.util;

import com.whb.jni.H264FFmpegDecoder;

public class H264Codec {

	private static final H264FFmpegDecoder codec = new H264FFmpegDecoder();

	public static int InitCodec(byte type) {
		return codec.init();
	}

	public static void UninitCodec() {
		codec.uninit();
	}

	public static int PreGetWHFromIFrame(byte[] data, int len, int[] wh, int count) {
		return H264FFmpegDecoder.readSize(data, len, wh);
	}

	public static int H264Decode(byte[] out, byte[] in, int len, int[] info) {
		return codec.decode(in, len, out, info);
	}
}
