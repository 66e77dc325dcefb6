/*
 * Handles device replies and timer ticks for the settings screen on the handler's thread. Message
 * 82 records from the first reply byte whether a lock is present. Message 68 ends an SD card
 * format as success, no card or failure and cancels the poll timer. Message 98 from
 * ProgressTimerTask advances the progress bar and treats 60 ticks as success. Other codes return
 * without effect.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class SettingsHandler extends Handler {
    final DeviceSettingsActivity activity;

    SettingsHandler(DeviceSettingsActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        // The cast runs for every message; message 98 arrives with no object, so data is null
        // there and is not read.
        byte[] data = (byte[]) msg.obj;
        switch (msg.what) {
            default:
                return;

            case 82:
                // Masking reads the byte as 0 to 255; only 1 means a lock.
                if ((data[0] & 0xFF) == 1) {
                    this.activity.hasLock = true;
                }
                else {
                    this.activity.hasLock = false;
                }
                return;

            case 68:
                int format_status = data[0] & 0xFF;
                // Status 0 means the format finished, 1 is ignored, 3 means no SD card, and any
                // other value means the format failed.
                if (format_status == 0) {
                    // Both the timer and its task are cancelled so no more 98 ticks arrive; the
                    // fields are then nulled so later replies skip the cancel.
                    if ((this.activity.pollTimer != null) && (this.activity.pollTask != null)) {
                        this.activity.pollTimer.cancel();
                        this.activity.pollTask.cancel();
                    }
                    this.activity.pollTimer = null;
                    this.activity.pollTask = null;

                    // Without formatProgress the dialog views are left untouched.
                    if (this.activity.formatProgress != null) {
                        this.activity.formatProgress.setVisibility(View.GONE);
                        this.activity.formatTitleView.setText(this.activity.getResources().getString(R.string.format_success));
                        this.activity.formatedYesButton.setVisibility(View.VISIBLE);
                    }
                    return;
                } else if (format_status != 1) {
                    if (format_status == 3) {
                        if (this.activity.formatProgress != null) {
                            this.activity.formatProgress.setProgress(this.activity.pollCount);
                            // A repeated reply comes after the timer was already cleared.
                            if ((this.activity.pollTimer != null) && (this.activity.pollTask != null)) {
                                this.activity.pollTimer.cancel();
                                this.activity.pollTask.cancel();
                            }
                            this.activity.pollTimer = null;
                            this.activity.pollTask = null;
                            this.activity.formatProgress.setVisibility(View.GONE);
                            this.activity.formatTitleView.setText(this.activity.getResources().getString(R.string.no_sdcard));
                            this.activity.formatedYesButton.setVisibility(View.VISIBLE);
                        }
                        return;
                    }

                    if (this.activity.formatProgress != null) {
                        this.activity.formatProgress.setProgress(this.activity.pollCount);
                        if ((this.activity.pollTimer != null) && (this.activity.pollTask != null)) {
                            this.activity.pollTimer.cancel();
                            this.activity.pollTask.cancel();
                        }
                        this.activity.pollTimer = null;
                        this.activity.pollTask = null;
                        this.activity.formatProgress.setVisibility(View.GONE);
                        this.activity.formatTitleView.setText(R.string.format_failed);
                        this.activity.formatedYesButton.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                return;

            case 98:
                if (this.activity.formatProgress != null) {
                    this.activity.formatProgress.setProgress(this.activity.pollCount);
                    // Reaching 60 ticks is shown as a successful format, and the count is reset
                    // for the next format.
                    if (this.activity.pollCount == 60) {
                        this.activity.pollCount = 0;
                        this.activity.pollTimer.cancel();
                        this.activity.pollTask.cancel();
                        this.activity.pollTimer = null;
                        this.activity.pollTask = null;
                        this.activity.formatProgress.setVisibility(View.GONE);
                        this.activity.formatTitleView.setText(R.string.format_success);
                        this.activity.formatedYesButton.setVisibility(View.VISIBLE);
                    }
                }
            break;
        }
    }
}
