/*
 * Opens a tapped local recording in an external viewer through an ACTION_VIEW intent built from
 * the file path at the clicked position.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * 回放文件打开监听器
 * 用户点击本地文件项时，以视频方式打开该文件
 */
class PlaybackFileOpenListener implements AdapterView.OnItemClickListener {
    
    final PlaybackListActivity activity;
    
    PlaybackFileOpenListener(PlaybackListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String filePath = (String) activity.matchedPaths.get(position);
        
        // 创建Intent打开视频文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(filePath));
        // The MIME type is always video/mp4, whatever the file's extension, so the system offers
        // apps that handle MP4.
        intent.setDataAndType(uri, "video/mp4");
        activity.startActivity(intent);
    }
}
