package com.talveno.client.kivos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, as the app's process would, until a condition holds. */
final class Await {

	private Await() {
	}

	/**
	 * The condition is checked before each step, so one that already holds returns at once; once
	 * timeoutMs has passed the test fails.
	 */
	static void until(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Advances the paused main looper's clock 50 ms, then sleeps 20 ms of real time so the
			// app's own threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Waits until the app has queued a message with a delay, then runs the main looper past that delay. */
	static void pastDelay(String what, Handler handler, int message, long delayMs) throws InterruptedException {
		// The wait is needed because idleFor runs only messages already queued; the clock is then
		// moved past delayMs so the message runs.
		until(what + " queued", () -> handler.hasMessages(message), 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
	}

	/** Lets the app's threads and the main looper run for a while. */
	static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Unlike until, this never fails; it just runs for ms of real time.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
