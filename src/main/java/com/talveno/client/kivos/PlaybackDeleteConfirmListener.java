/*
 * Carries out a delete confirmed in the dialog for one list position. It removes the local file,
 * drops the path and title at that position, shows a centered toast and refreshes the local list
 * adapter.
 */
package com.talveno.client.kivos;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 删除确认点击监听器
 * 确认删除文件，删除后移除对应的列表数据并刷新列表
 */
class PlaybackDeleteConfirmListener implements DialogInterface.OnClickListener {
    
    final PlaybackItemLongClickListener outer;
    private final int position;
    
    PlaybackDeleteConfirmListener(PlaybackItemLongClickListener outer, int position) {
        this.outer = outer;
        this.position = position;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 删除文件
        outer.activity.deleteLocalFile((String) outer.activity.matchedPaths.get(position));
        
        // 删除列表数据
        outer.activity.matchedPaths.remove(position);
        // Path and title are removed at the same index so the two lists stay aligned, and position
        // is the one captured when the dialog opened.
        outer.activity.matchedTitles.remove(position);
        
        // 显示删除成功提示
        outer.activity.toast = Toast.makeText(outer.activity, 
                outer.activity.getString(R.string.delete_success), 
                Toast.LENGTH_LONG);
        outer.activity.toast.setGravity(Gravity.CENTER, 0, 0);
        outer.activity.toast.show();
        
        outer.activity.localAdapter.notifyDataSetChanged();
    }
}
