/*
 * Handles the date-query dialog for device recordings. Confirm checks year, month and day in three
 * stages, and on any failure it posts message 930 to the activity's handler and keeps the dialog
 * open. For a valid date it clears both pending lists and refreshes the adapter if one exists. It
 * then requests that day's recordings through TALVENO_LiBRecordFilesList with the activity's
 * handle and closes the dialog. Cancel only closes the dialog.
 */
package com.talveno.client.kivos;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 查询对话框按钮监听器
 * 处理确认和取消按钮的点击事件
 */
class PlaybackQueryDialogListener implements View.OnClickListener {
    
    final PlaybackListActivity activity;
    private final Dialog dialog;
    private final View cancelButton;
    private final View confirmButton;
    private final EditText yearInput;
    private final EditText monthInput;
    private final EditText dayInput;
    
    PlaybackQueryDialogListener(PlaybackListActivity activity, View confirmButton, EditText yearInput, 
                               EditText monthInput, EditText dayInput, Dialog dialog, View cancelButton) {
        this.activity = activity;
        this.confirmButton = confirmButton;
        this.yearInput = yearInput;
        this.monthInput = monthInput;
        this.dayInput = dayInput;
        this.dialog = dialog;
        this.cancelButton = cancelButton;
    }
    
    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            String yearStr = yearInput.getText().toString().trim();
            String monthStr = monthInput.getText().toString().trim();
            String dayStr = dayInput.getText().toString().trim();
            
            // 验证输入格式
            if (!yearStr.matches("[0-9]{1,4}") || !monthStr.matches("[0-9]{1,4}")
                    || !dayStr.matches("[0-9]{1,4}")) {
                // Non-digit, empty or over four digits input gets message 930, and the dialog
                // stays open.
                activity.uiHandler.sendEmptyMessage(930);
                return;
            }
            
            // The regex limits each field to four digits, so parsing cannot overflow or throw.
            int year = Integer.valueOf(yearStr);
            int month = Integer.valueOf(monthStr);
            int day = Integer.valueOf(dayStr);
            
            // 验证范围
            if (year > 2030 || year < 2010 || month < 1 || month > 12 || day < 1 || day > 31) {
                activity.uiHandler.sendEmptyMessage(930);
                return;
            }
            
            // 验证月份中天数的有效性
            if (day > new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)) {
                activity.uiHandler.sendEmptyMessage(930);
                return;
            }
            
            // 构造日期查询参数
            int[] beginTime = new int[7];
            int[] endTime = new int[7];
            
            beginTime[0] = year;
            beginTime[1] = month;
            beginTime[2] = day;
            
            endTime[0] = year;
            endTime[1] = month;
            endTime[2] = day;
            endTime[4] = 23;
            endTime[5] = 59;
            endTime[6] = 59;
            
            // 构建设备命令字节数组
            byte[] searchBuf = new byte[24];
            Arrays.fill(searchBuf, (byte) 0);
            searchBuf[0] = (byte) beginTime[0];
            searchBuf[1] = (byte) (beginTime[0] >>> 8);
            searchBuf[2] = (byte) beginTime[1];
            searchBuf[3] = (byte) beginTime[2];
            searchBuf[8] = (byte) endTime[0];
            searchBuf[9] = (byte) (endTime[0] >>> 8);
            searchBuf[10] = (byte) endTime[1];
            searchBuf[11] = (byte) endTime[2];
            searchBuf[13] = (byte) endTime[4];
            searchBuf[14] = (byte) endTime[5];
            searchBuf[15] = (byte) endTime[6];
            
            // 清空之前的列表
            activity.pendingBuffers.clear();
            activity.pendingData.clear();
            if (activity.recordAdapter != null) activity.recordAdapter.notifyDataSetChanged();
            
            // 发送查询命令到设备
            activity.camApi.TALVENO_LiBRecordFilesList(activity.handle, beginTime, endTime);
            dialog.dismiss();
        } else if (v == cancelButton) {
            dialog.dismiss();
        }
    }
}
