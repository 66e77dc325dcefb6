/*
 * Shows a delete dialog on a long press. Its positive button hands the pressed position to
 * PlaybackDeleteConfirmListener, and its negative button only closes the dialog.
 */
package com.talveno.client.kivos;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * 回放项长按监听器
 * 长按录像项时，显示删除确认对话框
 */
class PlaybackItemLongClickListener implements AdapterView.OnItemLongClickListener {
    
    final PlaybackListActivity activity;
    
    PlaybackItemLongClickListener(PlaybackListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setPositiveButton(R.string.deletes, new PlaybackDeleteConfirmListener(this, position))
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
