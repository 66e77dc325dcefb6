/*
 * Keeps the activity's delayMode in step with the delay radio group: femaless gives 10, maless
 * gives 15, and any other checked id, including -1 when the group is cleared, gives 20.
 */
package com.talveno.client.kivos;

import android.widget.RadioGroup;

/**
 * 延迟选项改变监听器
 * 
 * 根据选中的单选按钮设置 delayMode（10、15 或 20）
 */
class MoveDetectionLevelListener implements RadioGroup.OnCheckedChangeListener {
    
    final MoveDetectionActivity activity;
    
    MoveDetectionLevelListener(MoveDetectionActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.femaless) {
            activity.delayMode = 10;
        } else if (checkedId == R.id.maless) {
            activity.delayMode = 15;
        } else {
            activity.delayMode = 20;
        }
    }
}
