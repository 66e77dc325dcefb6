/*
 * Stores a device's reported dev_type and product_type in the camera store. The device arrives as
 * a numeric channel, so run first searches deviceChannels for an entry with that value to get the
 * string id. With no match nothing is written; with several matches the first one in iteration
 * order wins.
 */
package com.talveno.client.kivos;

import android.content.ContentValues;

import java.util.Map;

class DeviceTypeUpdater implements Runnable {
    final CameraManager owner;
    private final int devId;
    private final int devType;
    private final int productType;

    DeviceTypeUpdater(final CameraManager owner, final int dId, final int dType, final int pType) {
        this.owner = owner;
        this.devId = dId;
        this.devType = dType;
        this.productType = pType;
    }

    @Override
    public void run() {
        String targetDid = null;
        for (final Map.Entry<String, Integer> entry : this.owner.deviceChannels.entrySet()) {
            if (entry.getValue() == this.devId) {
                targetDid = entry.getKey();
                break;
            }
        }
        if (targetDid != null) {
            ContentValues updateMap = new ContentValues();
            updateMap.put("dev_type", this.devType);
            updateMap.put("product_type", this.productType);
            this.owner.updateCamera(updateMap, targetDid);
        }
    }
}
