/*
 * Sets the video view's height to three quarters of its current width, giving a 4:3 box, and then
 * sets its background drawable; e.g. width 1080 gives height 810. getWidth is 0 before layout, so
 * this must run after the view has been laid out.
 */
package com.talveno.client.kivos;

import android.view.ViewGroup;

class ResizeVideoViewTask implements Runnable {
    final DeviceLiveActivity activity;

    ResizeVideoViewTask(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        int width = this.activity.videoView.getWidth();
        int height = (width * 3) / 4;
        ViewGroup.LayoutParams layoutParams = this.activity.videoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.activity.videoView.setLayoutParams(layoutParams);
        this.activity.videoView.setBackgroundResource(R.drawable.www_dev);
    }
}
