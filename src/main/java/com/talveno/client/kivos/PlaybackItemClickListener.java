/*
 * Opens the live playback screen for a tapped device recording and passes the activity's data
 * position and the eight raw time bytes stored for that row.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * 回放项点击监听器
 * 点击录像项时，启动详细的回放页面
 */
class PlaybackItemClickListener implements AdapterView.OnItemClickListener {
    
    final PlaybackListActivity activity;
    
    PlaybackItemClickListener(PlaybackListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 只有在句柄有效且不在下载中时才能启动回放
        if (activity.handle < 0 || activity.downloading) {
            return;
        }
        
        // 启动实时回放页面
        Intent intent = new Intent(activity, PlaybackLiveActivity.class);
        intent.putExtra("position_of_data", activity.dataPosition);
        intent.putExtra("DCAM_DayTime_t", activity.pendingData.get(position));
        activity.startActivity(intent);
    }
}
