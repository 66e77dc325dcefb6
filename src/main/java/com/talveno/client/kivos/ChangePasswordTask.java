package com.talveno.client.kivos;

/**
 * Waits up to 10 s, 500 ms apart, for the device's answer to the access-point password change;
 * without one it sends message 331 (failed set).
 */
class ChangePasswordTask implements Runnable {
	final UnlockPasswordActivity activity;

	ChangePasswordTask(UnlockPasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// 20 rounds of 500 ms give the 10 s limit.
		int count = 20;
		while (!this.activity.replyReceived && count > 0) {
			count--;
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Re-checked after the loop; message 331 is handled on the handler's thread.
		if (!this.activity.replyReceived) {
			this.activity.handler.sendEmptyMessage(331);
		}
	}
}
