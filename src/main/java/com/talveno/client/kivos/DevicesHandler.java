/*
 * Reacts on the handler's thread to two codes. Code 1 refreshes the device list, but only while
 * the activity's running flag is already set. Code 2 asks the adapter to redraw.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;

class DevicesHandler extends Handler {
    final DevicesListActivity activity;

    DevicesHandler(DevicesListActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            default:
            break;

            case 1://刷新appliance列表
                // A message that finds running cleared only sets it again, so the refresh happens
                // on the next message.
                if (!this.activity.running) {
                    this.activity.running = true;
                }
                else {
                    this.activity.refreshList();
                }
            break;
            case 2:
                if (this.activity.deviceAdapter != null) {
                    this.activity.deviceAdapter.notifyDataSetChanged();
                }
            break;
        }
    }
}
