/*
 * Routes clicks on the live view's buttons by comparing the view with the activity's button
 * fields. It opens the picture or playback screens with positionOfData, shows the door password
 * popup, or toggles motion detection on the device.
 */
package com.talveno.client.kivos;

import android.content.Intent;
import android.view.View;

class LiveButtonListener implements View.OnClickListener {
    final DevicePushLiveActivity activity;

    LiveButtonListener(DevicePushLiveActivity activity){
        this.activity = activity;
    }

    public void onClick(View v) {
        if (v == this.activity.photoButton) {
            Intent photoIntent = new Intent(this.activity, PictureManaActivity.class);
            photoIntent.putExtra("position_of_data", this.activity.positionOfData);
            this.activity.startActivity(photoIntent);
        } else if (v == this.activity.openLockButton) {
            this.activity.showDoorPasswordPopup();
        } else if (v != this.activity.landsButton) {
            if (v == this.activity.remoteVideoButton) {
                Intent videoIntent = new Intent(this.activity, PlaybackListActivity.class);
                videoIntent.putExtra("position_of_data", this.activity.positionOfData);
                this.activity.startActivity(videoIntent);
            } else if (v == this.activity.normalMobileButton) {
                // Toggles the mode between 0 and 1, then sends it with the current photoCount and
                // delayMode.
                if (this.activity.motionDetectMode == 1) {
                    this.activity.motionDetectMode = 0;
                } else {
                    this.activity.motionDetectMode = 1;
                }
                this.activity.camApi.TALVENO_LiBSetDevMDStatus(this.activity.sessionHandle, this.activity.motionDetectMode, this.activity.photoCount, this.activity.delayMode);
            }
        }
    }
}
