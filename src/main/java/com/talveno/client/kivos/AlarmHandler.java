/*
 * Turns device replies into alarm-screen feedback on the handler's thread. Reply 64 reports
 * whether an alarm setting was saved, where zero means success. Reply 66 carries the current alarm
 * state, which is stored on the activity and shown by checking the on or off radio button. Both
 * cases read only the first byte of the byte array in msg.obj.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 告警消息处理器
 * 负责处理设备返回的告警设置信息
 */
class AlarmHandler extends Handler {
    
    final AlarmActivity activity;
    
    AlarmHandler(AlarmActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        byte[] data = (byte[]) msg.obj;
        
        switch (msg.what) {
            case 64:
                int value = data[0] & 0xFF;
                // 处理告警设置保存结果
                if (value == 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.save_ok, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 66:
                activity.alarmState = data[0] & 0xFF;
                if (activity.alarmState == 1) {
                    activity.onRadio.setChecked(true);
                } else {
                    activity.offRadio.setChecked(true);
                }
                break;
        }
    }
}
