/*
 * Routes clicks on the live screen's buttons, matching them by identity. The photo and
 * remote-video buttons open their activities with positionOfData, the lock button shows the
 * password popup, and the normal-mobile button toggles motion detection on the device. Clicks on
 * the landscape button or any other view do nothing.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.view.View;

class LiveClickListener implements View.OnClickListener {
    final DeviceLiveActivity activity;

    LiveClickListener(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v == this.activity.photoButton) {
            Intent intent = new Intent(this.activity, PictureManaActivity.class);
            intent.putExtra("position_of_data", this.activity.positionOfData);
            this.activity.startActivity(intent);
        } else if (v == this.activity.openLockButton) {
            this.activity.showPasswordPopup();
        } else if (v == this.activity.landscapeButton) {
        } else {
            if (v == this.activity.remoteVideoButton) {
                Intent intent = new Intent(this.activity, PlaybackListActivity.class);
                intent.putExtra("position_of_data", this.activity.positionOfData);
                this.activity.startActivity(intent);
            } else if (v != this.activity.normalMobileButton) {
            } else {
                // Toggles motion detection between 0 and 1 and sends it to the device along with the
                // current photo count and delay.
                if (this.activity.motionDetectMode == 1) {
                    // Any mode other than 1 becomes 1, so the value alternates between 0 and 1.
                    this.activity.motionDetectMode = 0;
                } else {
                    this.activity.motionDetectMode = 1;
                }
                this.activity.camApi.TALVENO_LiBSetDevMDStatus(this.activity.sessionHandle, this.activity.motionDetectMode, this.activity.photoCount, this.activity.delayMode);
            }
        }
    }
}
