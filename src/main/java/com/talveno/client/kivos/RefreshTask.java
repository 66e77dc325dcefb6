/*
 * Timer task that posts message 1 to the activity's uiHandler while running is set; when running
 * is clear, a tick only sets it so the next tick posts.
 */
package com.talveno.client.kivos;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final DevicesListActivity activity;

    RefreshTask(DevicesListActivity activity){
        this.activity = activity;
    }

    public void run() {
    	org.libsdl.util.c.b("", "ddddddddddddddddddddddddddddddddddddd");
        if (this.activity.running) {
            org.libsdl.util.c.b("", "ddddddddddddddddddddddddddddddddddddd");
            this.activity.uiHandler.sendEmptyMessage(1);
        } else {
            this.activity.running = true;
        }
    }
}
