/*
 * Posted by VideoDecoder when the decoded width is 320 or less. It makes the quality button
 * clickable, routes its clicks to the activity, shows the normal background and toasts the normal
 * label.
 */
package com.talveno.client.kivos;

import android.widget.Toast;

class SwitchToNormalTask implements Runnable {
    final VideoDecoder decoder;

    SwitchToNormalTask(VideoDecoder decoder) {
        this.decoder = decoder;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.decoder.activity.normalHdView.setClickable(true);
        this.decoder.activity.normalHdView.setOnClickListener(this.decoder.activity);
        this.decoder.activity.normalHdView.setBackgroundResource(R.drawable.normal_hd_normal);
        Toast.makeText(this.decoder.activity, R.string.normal, Toast.LENGTH_SHORT).show();
    }
}
