package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 抓拍图片管理消息处理器
 * 负责处理按日期筛选图片和输入错误提示
 */
class PictureManaHandler extends Handler {
    
    /**
     * Message 119 carries a yyyyMMdd string in obj. Message 120 carries no payload.
     */
    final PictureManaActivity activity;
    
    PictureManaHandler(PictureManaActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 119:
                // 按所选日期筛选图片
                // The keyword is stored and filtering is set before loadPages runs, so the page
                // load sees the new filter.
                activity.keyword = (String) msg.obj;
                activity.filtering = true;
                activity.loadPages(activity.keyword);
                break;
                
            case 120:
                // 日期输入无效提示
                Toast.makeText(activity.getApplicationContext(), R.string.datatishi, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
