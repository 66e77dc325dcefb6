/*
 * Click listener attached to each row's download image in PlaybackListAdapter2; its onClick body
 * is empty.
 */
package com.talveno.client.kivos;

import android.view.View;

class PlaybackItemClickListener2 implements View.OnClickListener{
    final PlaybackListAdapter2 adapter;

    PlaybackItemClickListener2(PlaybackListAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {

    }
}
