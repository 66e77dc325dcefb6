/*
 * Runs on a worker thread started by LiveMessageHandler. It writes the device type and the
 * activity's current product type into the camera record keyed by mNode's dev_id through
 * mDM.updateCamera.
 */
package com.talveno.client.kivos;

import android.content.ContentValues;

class SaveDeviceInfoTask implements Runnable {
    final LiveMessageHandler handler;
    private final int devType;

    SaveDeviceInfoTask(LiveMessageHandler handler, int devType){
        this.handler = handler;
        this.devType = devType;
    }

    @Override
    public void run() {
        String deviceId = (String) handler.activity.mNode.get("dev_id");
        ContentValues values = new ContentValues();
        values.put("dev_type", Integer.valueOf(devType));
        values.put("product_type", Integer.valueOf(handler.activity.mProductType));
        handler.activity.mDM.updateCamera(values, deviceId);
    }
}
