/*
 * When playback completes, requests garbage collection and clears owner.playing to mark that no
 * alert sound is playing.
 */
package com.talveno.client.kivos;

import android.media.MediaPlayer;

class SoundEndListener implements MediaPlayer.OnCompletionListener {
    final CameraManager owner;

    SoundEndListener(final CameraManager owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(final MediaPlayer completedPlayer) {
        System.gc();
        this.owner.playing = false;
    }
}
