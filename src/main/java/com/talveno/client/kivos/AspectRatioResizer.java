/*
 * Resizes the video view to its current width and a 4:3 height, so 640 wide gives 480 high; a zero
 * width before layout gives a zero-size view.
 */
package com.talveno.client.kivos;

import android.view.ViewGroup;

class AspectRatioResizer implements Runnable {

    final PlaybackLiveActivity activity;

    AspectRatioResizer(PlaybackLiveActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        int destWidth = this.activity.videoView.getWidth();
        //for 640 480
        int destHeight = destWidth * 3/4;

        ViewGroup.LayoutParams lp = this.activity.videoView.getLayoutParams();
        lp.width = destWidth;
        lp.height = destHeight;
        this.activity.videoView.setLayoutParams(lp);
    }
}
