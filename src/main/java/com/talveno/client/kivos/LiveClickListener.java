package com.talveno.client.kivos;

import android.content.Intent;
import android.view.View;

/**
 * Routes the live screen's button clicks by comparing the clicked view with each known button.
 */
class LiveClickListener implements View.OnClickListener {
    final DeviceLiveActivity activity;

    LiveClickListener(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View click) {
        if (click == this.activity.photoButton) {
            Intent intent = new Intent(this.activity, PictureManaActivity.class);
            intent.putExtra("position_of_data", this.activity.positionOfData);
            this.activity.startActivity(intent);
        } else if (click == this.activity.openLockButton) {
            this.activity.showPasswordPopup();
        } else if (click == this.activity.landscapeButton) {
        } else {
            if (click == this.activity.remoteVideoButton) {
                Intent intent2 = new Intent(this.activity, PlaybackListActivity.class);
                intent2.putExtra("position_of_data", this.activity.positionOfData);
                this.activity.startActivity(intent2);
            } else if (click != this.activity.normalMobileButton) {
            } else {
                // Toggles video mode between 0 and 1 and sends it to the device along with the
                // current audio and speak modes.
                if (this.activity.videoMode == 1) {
                    this.activity.videoMode = 0;
                } else {
                    this.activity.videoMode = 1;
                }
                this.activity.camApi.TALVENO_LiBSetDevMDStatus(this.activity.sessionHandle, this.activity.videoMode, this.activity.stateValue, this.activity.stateFlag);
            }
        }
    }
}
