/*
 * Saves a device's type and product type to the device store on its own thread, keyed by the
 * activity's dev_id entry.
 */
package com.talveno.client.kivos;

import android.content.ContentValues;

class DeviceInfoUpdater implements Runnable {
    final DeviceLiveHandler parent;
    private final int devType;

    DeviceInfoUpdater(DeviceLiveHandler deviceLiveHandler, int devType) {
        this.parent = deviceLiveHandler;
        this.devType = devType;
    }

    @Override
    public void run() {
        // productType is read when the thread runs, not when the task is built.
        String devId = (String) this.parent.activity.deviceInfo.get("dev_id");
        ContentValues values = new ContentValues();
        values.put("dev_type", Integer.valueOf(this.devType));
        values.put("product_type", Integer.valueOf(this.parent.activity.productType));
        this.parent.activity.deviceStore.updateCamera(values, devId);
    }
}
