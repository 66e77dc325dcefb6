/*
 * When a media player finishes, asks the runtime for a garbage collection. The stored activity is
 * not used.
 */
package com.talveno.client.kivos;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final DeviceLiveActivity activity;

    PlaybackCompletionListener(DeviceLiveActivity deviceLiveActivity) {
        this.activity = deviceLiveActivity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        System.gc();
    }
}
