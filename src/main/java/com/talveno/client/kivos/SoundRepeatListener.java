/*
 * Replays an alert sound each time it finishes by calling owner.playAlarm again with the same
 * player, context and resource and the current loopAlarm flag.
 */
package com.talveno.client.kivos;

import android.content.Context;
import android.media.MediaPlayer;

class SoundRepeatListener implements MediaPlayer.OnCompletionListener {
    final CameraManager owner;
    private final MediaPlayer player;
    private final Context context;
    private final int soundRes;

    SoundRepeatListener(final CameraManager owner, final MediaPlayer player, final Context ctx, final int resId) {
        this.owner = owner;
        this.player = player;
        this.context = ctx;
        this.soundRes = resId;
    }

    @Override
    public void onCompletion(final MediaPlayer finishedPlayer) {
        System.gc();
        this.owner.playing = false;
        ++this.owner.repeatCount;
        // stop repeating after 15 plays
        if (this.owner.repeatCount >= 15) {
            this.owner.repeatCount = 0;
            this.owner.loopAlarm = false;
        }
        if (!this.owner.loopAlarm) {
            this.owner.repeatCount = 0;
        }
        this.owner.playAlarm(this.player, this.context, this.soundRes, this.owner.loopAlarm);
    }
}
