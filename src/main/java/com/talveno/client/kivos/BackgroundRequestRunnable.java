package com.talveno.client.kivos;

/**
 * Waits up to 10 s, 500 ms apart, for the lock query's answer; without one the query counts as
 * failed.
 */
class BackgroundRequestRunnable implements Runnable {
	final CreatChangePasActivity activity;

	BackgroundRequestRunnable(CreatChangePasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// 20 rounds of 500 ms give the 10 s limit.
		int count = 20;
		while (!this.activity.lockStateKnown && count > 0) {
			count--;
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Re-checked so an answer that arrives during the last sleep still counts.
		if (!this.activity.lockStateKnown) {
			this.activity.lockQueryFailed = true;
		}
	}
}
