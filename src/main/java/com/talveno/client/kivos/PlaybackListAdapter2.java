/*
 * Backs a list view with the activity's matchedTitles, one row per title, showing the full title
 * text and hiding each row's download image. Rows are inflated from playback_item only when no
 * recycled view is passed in.
 */
package com.talveno.client.kivos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class PlaybackListAdapter2 extends BaseAdapter {
    final PlaybackListActivity activity;

    PlaybackListAdapter2(PlaybackListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reads matchedTitles on each call, so the list must be non-null while the adapter is
        // attached, and the view must be notified after the list changes.
        return activity.matchedTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.matchedTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PlaybackItemClickListener2 downloadClickListener = new PlaybackItemClickListener2(this);

        if (convertView == null) {
            // Inflating with a null parent means the layout's root layout parameters are not
            // applied to the row.
            convertView = LayoutInflater.from(activity).inflate(R.layout.playback_item, null, false);

        }

        TextView titleText = ((TextView) convertView.findViewById(R.id.time));
        ImageView downloadImage=((ImageView)convertView.findViewById(R.id.down_record));
        downloadImage.setVisibility(View.INVISIBLE);
        downloadImage.setOnClickListener(downloadClickListener);
        String title = activity.matchedTitles.get(position);
        String[] tokens = title.split("_");
        if (tokens.length > 0) {
            for (int i = 1; i < tokens.length; i++) {}
        }
        titleText.setText(activity.matchedTitles.get(position));
        return convertView;
    }
}
