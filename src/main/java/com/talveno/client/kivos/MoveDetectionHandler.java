/*
 * Applies motion-detection replies from the device to its activity on the handler's thread. Reply
 * 70 carries a save result in its first byte. Reply 72 carries the current settings, which are
 * first copied into the activity fields and then shown on the photo-count and delay radio groups.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 移动侦测消息处理器
 * 负责处理设备返回的移动侦测设置信息
 */
class MoveDetectionHandler extends Handler {
    
    final MoveDetectionActivity activity;
    
    MoveDetectionHandler(MoveDetectionActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        byte[] data = (byte[]) msg.obj;
        
        switch (msg.what) {
            case 70:
                // The mask reads the byte as 0 to 255, so a raw byte of -1 becomes 255 and counts
                // as a failure.
                int value = data[0] & 0xFF;
                // 处理设置保存结果
                if (value == 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.save_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 72:
                // Reply 72 needs at least three bytes. Byte 0 is motionDetectMode, byte 1 is photoCount
                // and byte 2 is delayMode.
                activity.motionDetectMode = data[0] & 0xFF;
                activity.photoCount = data[1] & 0xFF;
                activity.delayMode = data[2] & 0xFF;
                if (activity.photoCount == 1) {
                    activity.onePhotoRadio.setChecked(true);
                } else if (activity.photoCount == 3) {
                    activity.threePhotosRadio.setChecked(true);
                } else {
                    // Any photo count other than 1 or 3, an unexpected value included, checks the
                    // five-photo button, and any delay other than 10 or 15 checks the 20 button.
                    activity.fivePhotosRadio.setChecked(true);
                }
                if (activity.delayMode == 10) {
                    activity.delay10Radio.setChecked(true);
                } else if (activity.delayMode == 15) {
                    activity.delay15Radio.setChecked(true);
                } else {
                    activity.delay20Radio.setChecked(true);
                }
                break;
        }
    }
}
