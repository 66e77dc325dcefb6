/*
 * Sets the video view's height to three quarters of its current width, a 4:3 box; the integer
 * division truncates, e.g. width 1081 gives 3243 / 4 = 810.
 */
package com.talveno.client.kivos;

import android.view.ViewGroup;

class VideoViewResizer implements Runnable {
	
	final DevicePushLiveActivity activity;
	
	VideoViewResizer(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}

	@Override
	public void run() {
		int width = activity.mVideoView.getWidth();
		int height = width * 3 / 4;
		ViewGroup.LayoutParams params = activity.mVideoView.getLayoutParams();
		params.width = width;
		params.height = height;
		activity.mVideoView.setLayoutParams(params);
	}

}
