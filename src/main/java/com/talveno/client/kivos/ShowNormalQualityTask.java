/*
 * Posted by VideoDecoder2 to the label's thread when the decoded width is 320 or less. It makes
 * normalHdText clickable, wires it to the activity, and shows the normal background and toast.
 */
package com.talveno.client.kivos;

import android.widget.Toast;

class ShowNormalQualityTask implements Runnable {
    final VideoDecoder2 decoder;
    
    ShowNormalQualityTask(VideoDecoder2 decoder){
        this.decoder = decoder;
    }

    public void run() {
        this.decoder.activity.normalHdText.setClickable(true);
        this.decoder.activity.normalHdText.setOnClickListener(this.decoder.activity);
        this.decoder.activity.normalHdText.setBackgroundResource(R.drawable.normal_hd_normal);
        Toast.makeText(this.decoder.activity, R.string.normal, Toast.LENGTH_SHORT).show();
    }
}
