/*
 * Posted by VideoDecoder2 to the label's thread when the decoded width exceeds 320. It makes
 * normalHdText clickable, wires it to the activity, and shows the HD background and toast.
 */
package com.talveno.client.kivos;

import android.widget.Toast;

class ShowHdQualityTask implements Runnable {
    final VideoDecoder2 decoder;
    
    ShowHdQualityTask(VideoDecoder2 decoder){
        this.decoder = decoder;
    }

    public void run() {
        this.decoder.activity.normalHdText.setClickable(true);
        this.decoder.activity.normalHdText.setOnClickListener(this.decoder.activity);
        this.decoder.activity.normalHdText.setBackgroundResource(R.drawable.normal_hd_pressed);
        Toast.makeText(this.decoder.activity, R.string.hd, Toast.LENGTH_SHORT).show();
    }
}
