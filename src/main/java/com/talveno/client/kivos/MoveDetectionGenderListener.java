package com.talveno.client.kivos;

import android.widget.RadioGroup;

/**
 * 移动侦测选项改变监听器
 * 
 * 根据选中的单选按钮设置 photoCount（1、3 或 5）
 */
class MoveDetectionGenderListener implements RadioGroup.OnCheckedChangeListener {
    
    /**
     * Only writes photoCount on the activity. Nothing is sent to the device here.
     */
    final MoveDetectionActivity activity;
    
    MoveDetectionGenderListener(MoveDetectionActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.females) {
            activity.photoCount = 1;
        } else if (checkedId == R.id.males) {
            activity.photoCount = 3;
        } else {
            activity.photoCount = 5;
        }
    }
}
