// Stand-in for com.decoder.util.SpeexCodec, the JNI face of the native Speex codec (not available
// here): it encodes and decodes real Speex with javasound-speex (org.xiph.speex), narrowband,
// 8 kHz, mono, 16-bit samples, 160 samples (20 ms) a frame.
package com.decoder.util;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

public class SpeexCodec {

	/** Speex mode number of narrowband. */
	public static final int mode = 0;

	// quality 8 gives the 38-byte frames the app sends and expects
	private static final int QUALITY = 8;

	private static SpeexEncoder encoder;
	private static SpeexDecoder decoder;

	public static synchronized void my_speex_enc_init(int mode, int sampleRate) {
		encoder = new SpeexEncoder();
		encoder.init(mode, QUALITY, sampleRate, 1);
	}

	public static synchronized void my_speex_dec_init(int mode, int sampleRate) {
		decoder = new SpeexDecoder();
		decoder.init(mode, sampleRate, 1, true);
	}

	public static synchronized void my_speex_enc_destroy() {
		encoder = null;
	}

	public static synchronized void my_speex_dec_destroy() {
		decoder = null;
	}

	/**
	 * Encodes pcmLen bytes of 16-bit little-endian PCM (one 320-byte frame) into out; returns the
	 * encoded byte count, or -1.
	 */
	public static synchronized int my_speex_enc_encode(byte[] pcm, int pcmLen, byte[] out, int outLen) {
		if (encoder == null || !encoder.processData(pcm, 0, pcmLen)) {
			return -1;
		}
		if (encoder.getProcessedDataByteSize() > outLen) {
			return -1;
		}
		return encoder.getProcessedData(out, 0);
	}

	/**
	 * Decodes one encoded frame of frameSize bytes from the start of data into pcm; returns the
	 * number of samples, or -1.
	 */
	public static synchronized int my_speex_dec_decode(byte[] data, int frameSize, short[] pcm) {
		if (decoder == null) {
			return -1;
		}
		try {
			decoder.processData(data, 0, frameSize);
		} catch (StreamCorruptedException e) {
			return -1;
		}
		return decoder.getProcessedData(pcm, 0);
	}
}
