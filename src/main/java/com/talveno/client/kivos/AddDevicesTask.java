/*
 * Stores each found device that is not yet marked as added into the camera store, using a fixed
 * name and password. Each insert that succeeds gets the added label appended to its entry in
 * place. The number inserted is then sent to the activity's handler as message 2.
 */
package com.talveno.client.kivos;

import android.content.ContentValues;
import android.os.Message;

class AddDevicesTask implements Runnable {
    final SearchDevicesActivity activity;

    AddDevicesTask(SearchDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ContentValues cv = null;
        String deviceId = null;
        String added_label = this.activity.getString(R.string.added);
        int count = 0;
        for (int i = 0; i < this.activity.deviceIds.size(); i++) {
            deviceId = this.activity.deviceIds.get(i);

            // The added label as a suffix marks entries already stored, whether by
            // DeviceSearchTask or by an earlier run, so they are skipped rather than inserted
            // twice.
            if (!deviceId.endsWith(added_label)) {
                cv = new ContentValues();
                cv.put("cam_name", "doorcam");
                cv.put("dev_id", deviceId);
                cv.put("dev_pwd", "88888888");

                // Only a positive insert result renames the entry and counts it; a failed insert
                // leaves the id unmarked.
                if (this.activity.deviceStore.insertCamera(cv)>0) {
                    this.activity.deviceIds.set(i, deviceId + added_label);
                    count++;
                }
            }
        }

        Message msg = this.activity.handler.obtainMessage(2);
        msg.arg1 = count;
        msg.sendToTarget();
    }
}
