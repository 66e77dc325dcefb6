/*
 * Runs a device search through camApi with argument 10 and collects the distinct device ids into
 * the activity's devices list. It then builds deviceIds, where each id already in the local device
 * store gets the added label appended. Ids are compared in lower case with hyphens removed. It
 * ends by sending message 1 to the handler with the number of search results, or 0 when the search
 * returns null.
 */
package com.talveno.client.kivos;

import android.os.Message;

import com.p2p.SEARCH_RESP;

import java.util.ArrayList;

class DeviceSearchTask implements Runnable {
    final SearchDevicesActivity activity;

    DeviceSearchTask(SearchDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Both lists are cleared first so each search replaces the previous results.
        this.activity.devices.clear();
        this.activity.deviceIds.clear();
        SEARCH_RESP[] retArray =this.activity.camApi.TALVENO_LibSearchData(10);
        if (retArray != null) {
            for (int i = 0; i < retArray.length; i++) {
                org.libsdl.util.c.b( "","" + String.format("%s", retArray[i].getDevId().trim()));
                String deviceId = retArray[i].getDevId();

                // contains keeps only the first of identical ids, so arg1, the raw result count,
                // can exceed devices.size().
                if (!this.activity.devices.contains(deviceId)) {
                    this.activity.devices.add(deviceId);
                }
            }

            ArrayList<String> storedDevices = this.activity.deviceStore.listDeviceIds();
            ArrayList<String> storedDeviceIds = new ArrayList<String>();

            // Normalizing lets "ABC-123" and "abc123" compare equal, both becoming "abc123".
            for (String storedDevice : storedDevices) {
                storedDeviceIds.add(storedDevice.toLowerCase()
                        .replaceAll("-", ""));
            }

            for (int i = 0; i < this.activity.devices.size(); i++) {
                String deviceId =  this.activity.devices.get(i);
                String validId = deviceId.toLowerCase()
                        .replaceAll("-", "");

                boolean added = false;
                int removeIndex = 0;

                for (int j = 0; j < storedDeviceIds.size(); j++) {
                    String storedId = storedDeviceIds.get(j);

                    if (storedId.equals(validId)) {
                        added = true;
                        removeIndex = j;
                        break;
                    }
                }

                if (added) {
                    // Removing the matched stored id lets one stored record mark at most one found
                    // device. Two found ids that differ only in case or hyphens, against one
                    // stored record, leave the second unmarked.
                    storedDeviceIds.remove(removeIndex);
                    this.activity.deviceIds.add(deviceId + this.activity
                            .getString(R.string.added));
                } else {
                    this.activity.deviceIds.add(deviceId);
                }
            }
            Message msgMessage= this.activity.handler.obtainMessage(1);
            msgMessage.arg1=retArray.length;
            msgMessage.sendToTarget();
        } else {
            Message msgMessage= this.activity.handler.obtainMessage(1);
            msgMessage.arg1=0;
            msgMessage.sendToTarget();
        }
    }
}
