/*
 * Runnable that turns on event delivery in the activity's deviceStore by calling
 * setEventsEnabled(true).
 */
package com.talveno.client.kivos;

class EnableControlTask implements Runnable {
    final DeviceLiveActivity activity;

    EnableControlTask(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.deviceStore.setEventsEnabled(true);
    }
}
