/*
 * Handles the two buttons of a date dialog that filters pictures. Confirm reads the year, month
 * and day text and checks it in three stages. If all pass, it posts message 119 with the date as
 * an eight-digit string and closes the dialog. Otherwise it posts message 120 and leaves the
 * dialog open. Cancel only closes the dialog, and any other view passed in is ignored.
 */
package com.talveno.client.kivos;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 图片日期选择对话框监听器
 */
class PictureDateDialogListener implements View.OnClickListener {
    final PictureManaActivity activity;
    private final View confirmButton;
    private final EditText monthInput;
    private final EditText dayInput;
    private final Dialog dialog;
    private final View cancelButton;
    private final EditText yearInput;

    PictureDateDialogListener(PictureManaActivity activity, View confirmButton, EditText yearInput, EditText monthInput, EditText dayInput, Dialog dialog, View cancelButton) {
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
        if (v == this.confirmButton) {
            String year = this.yearInput.getText().toString().trim();
            String month = this.monthInput.getText().toString().trim();
            String day = this.dayInput.getText().toString().trim();
            // The regex accepts one to four ASCII digits, so empty, signed or overlong input goes
            // to message 120.
            if (year.matches("[0-9]{1,4}") && month.matches("[0-9]{1,4}") && day.matches("[0-9]{1,4}")) {
                // Integer.valueOf cannot throw here because the regex limits each field to four
                // digits, so the largest value is 9999.
                int iYear = Integer.valueOf(year).intValue();
                int iMonth = Integer.valueOf(month).intValue();
                int iDay = Integer.valueOf(day).intValue();
                // Years 2010 to 2030 are accepted, and any month gets days 1 to 31 here.
                if (iYear > 2030 || iYear < 2010 || iMonth < 1 || iMonth > 12 || iDay < 1 || iDay > 31) {
                    this.activity.handler.sendEmptyMessage(120);
                    return;
                }
                // Each month allows its own length, so April 31 and Feb 29 2011 are refused.
                if (iDay > new GregorianCalendar(iYear, iMonth - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    this.activity.handler.sendEmptyMessage(120);
                    return;
                }
                // For 2012, 2 and 9 the format gives "20120209". Years are limited to 2010 to 2030
                // and months and days are zero-padded, so the string is always eight characters
                // long.
                Message msg = this.activity.handler.obtainMessage(119);
                msg.obj = String.format("%04d%02d%02d", new Object[] { Integer.valueOf(iYear), Integer.valueOf(iMonth), Integer.valueOf(iDay) });
                msg.sendToTarget();
                // The dialog is dismissed only on this path, so it stays on screen after every
                // rejected input.
                this.dialog.dismiss();
            } else {
                this.activity.handler.sendEmptyMessage(120);
            }
        } else if (v == this.cancelButton) {
            this.dialog.dismiss();
        }
    }
}
