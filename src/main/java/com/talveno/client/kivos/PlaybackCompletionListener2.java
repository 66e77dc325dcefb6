/*
 * MediaPlayer completion callback that only requests a garbage collection through System.gc() when
 * playback ends.
 */
package com.talveno.client.kivos;

import android.media.MediaPlayer;

class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
    final DevicePushLiveActivity activity;

    PlaybackCompletionListener2(DevicePushLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        System.gc();
    }
}
