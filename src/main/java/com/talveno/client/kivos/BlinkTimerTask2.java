package com.talveno.client.kivos;

import java.util.TimerTask;

/**
 * Each run flips isDrawingDot, so a repeating schedule makes it alternate.
 */
class BlinkTimerTask2 extends TimerTask {
	
	final DevicePushLiveActivity activity;
	
	BlinkTimerTask2(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}
	
	@Override
	public void run() {
		activity.isDrawingDot = !activity.isDrawingDot;
	}

}
