package com.talveno.client.kivos;

/**
 * Little-endian byte helpers for the camera's and the push server's packets, and the flag that a
 * doorbell alarm sets when it opens the live view (the live view clears it).
 */
class ByteUtils {
	/**
	 * Static, so it is shared by every screen in the process and outlives any one activity.
	 */
	static boolean openedByDoorbell = false;

	static short readShort(byte[] b, int offset) {
		// Example: bytes 0x34, 0x12 give 0x1234.
		return (short) ((b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8));
	}

	static int readInt(byte[] b, int offset) {
		// & 0xFF keeps sign extension out of the higher bytes.
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
	}

	static long readUnsignedInt(byte[] b, int offset) {
		// Example: FF FF FF FF gives -1 from readInt but 4294967295 here.
		return readInt(b, offset) & 0xFFFFFFFFL;
	}

	/**
	 * The low n bytes of value, lowest first.
	 */
	static byte[] intToBytesN(int value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// For n above 4 the bytes wrap: byte 4 repeats byte 0, since int shifts use the
			// distance modulo 32.
			b[i] = (byte) (value >>> (8 * i));
		}
		return b;
	}
}
