/*
 * Lists recordings found on the device from the activity's pendingBuffers, showing each entry's
 * time string and a download button. The activity owns that list, so code that adds to it must
 * then call notifyDataSetChanged.
 */
package com.talveno.client.kivos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 回放列表适配器
 * 用于显示设备端的录像列表，列表项包含录像时间和下载按钮
 */
class PlaybackListAdapter extends BaseAdapter {
    
    final PlaybackListActivity activity;
    
    PlaybackListAdapter(PlaybackListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public int getCount() {
        return activity.pendingBuffers.size();
    }
    
    @Override
    public Object getItem(int position) {
        return activity.pendingBuffers.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new DownloadClickListener is bound on every call, so a recycled row's button always
        // acts on the current position.
        DownloadClickListener listener = new DownloadClickListener(this, position);
        
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.playback_item, null, false);
        }
        
        TextView timeText = (TextView) convertView.findViewById(R.id.time);
        View button = convertView.findViewById(R.id.down_rec);
        button.setOnClickListener(listener);
        // Visibility is set back to VISIBLE each time, so a recycled row shows the button even if
        // it had been hidden.
        button.setVisibility(View.VISIBLE);
        timeText.setText((CharSequence) activity.pendingBuffers.get(position));
        
        return convertView;
    }
}
