package com.media.frame;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The frame queue between the P2P library's callback thread, which puts each received frame, and
 * the decoder and player threads, which poll it.
 */
public class FrameBuffer extends ConcurrentLinkedQueue<byte[]> {

	/**
	 * Queues a copy of the first len bytes: the readers shift data inside the array they poll.
	 */
	public void put(byte[] data, int len) {
		// len must not exceed data.length or arraycopy throws; the caller may reuse data once this
		// returns.
		byte[] frame = new byte[len];
		System.arraycopy(data, 0, frame, 0, len);
		// The queue is unbounded, so add never blocks; poll returns null when it is empty.
		add(frame);
	}
}
