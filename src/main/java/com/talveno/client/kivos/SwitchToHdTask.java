/*
 * Posted by VideoDecoder when the decoded width exceeds 320. It makes the quality button
 * clickable, routes its clicks to the activity, shows the HD background and toasts the HD label.
 */
package com.talveno.client.kivos;

import android.widget.Toast;

class SwitchToHdTask implements Runnable {
    final VideoDecoder decoder;

    SwitchToHdTask(VideoDecoder decoder) {
        this.decoder = decoder;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.decoder.activity.normalHdView.setClickable(true);
        this.decoder.activity.normalHdView.setOnClickListener(this.decoder.activity);
        this.decoder.activity.normalHdView.setBackgroundResource(R.drawable.normal_hd_pressed);
        Toast.makeText(this.decoder.activity, R.string.hd, Toast.LENGTH_SHORT).show();
    }
}
