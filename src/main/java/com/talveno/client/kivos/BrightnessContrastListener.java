/*
 * Handles the push-live screen's brightness and contrast seek bars. While a bar is dragged, its
 * progress is stored in the activity and the matching label is updated. When it is released, both
 * values are sent to the device if a session is open. Progress runs from 0 to 100 and is scaled to
 * 0 to 255 before sending.
 */
package com.talveno.client.kivos;

import android.widget.SeekBar;

import java.util.Arrays;

class BrightnessContrastListener implements SeekBar.OnSeekBarChangeListener {
    final DevicePushLiveActivity activity;

    BrightnessContrastListener(DevicePushLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Bars are told apart by identity; a bar that is neither one is ignored.
        if (this.activity.brightnessBar == bar) {
            this.activity.brightness = progress;
            this.activity.brightnessText.setText(String.valueOf(this.activity.getString(R.string.brightness)) + " " + this.activity.brightness);
        } else if (this.activity.contrastBar == bar) {
            this.activity.contrast = progress;
            this.activity.contrastText.setText(String.valueOf(this.activity.getString(R.string.contrast)) + " " + this.activity.contrast);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.activity.contrastBar == seekBar) {
            // A negative sessionHandle means no session, so nothing is sent.
            if (this.activity.sessionHandle >= 0) {
                byte[] data = new byte[16];
                Arrays.fill(data, (byte) 0);
                // Command code 8 marks a contrast change and is passed as the second argument,
                // together with both current values.
                data[0] = 8;
                // Scale the 0-100 progress to 0-255.
                int dcon = (int) ((this.activity.contrast * 255.0d) / 100.0d);
                data[6] = (byte) dcon;
                org.libsdl.util.c.b("", "11111111111111" + dcon);
                // Brightness is sent as well, since the call takes both; e.g. progress 50 gives
                // (int)(50*255/100) = 127.
                int dbri = (int) ((this.activity.brightness * 255.0d) / 100.0d);
                this.activity.camApi.TALVENO_LiBSetDevParameter(this.activity.sessionHandle, data[0], (byte) 0, (byte) 0, (byte) 0, (byte) dcon, (byte) dbri);
            }
        } else if (this.activity.brightnessBar != seekBar || this.activity.sessionHandle < 0) {
        } else {
            byte[] data = new byte[16];
            Arrays.fill(data, (byte) 0);
            // Command code 16 marks a brightness change; otherwise the call matches the contrast
            // branch.
            data[0] = 16;
            int dbri = (int) ((this.activity.brightness * 255.0d) / 100.0d);
            int dcon = (int) ((this.activity.contrast * 255.0d) / 100.0d);
            data[7] = (byte) dbri;
            org.libsdl.util.c.b("", "11111111111111" + dbri);
            this.activity.camApi.TALVENO_LiBSetDevParameter(this.activity.sessionHandle, data[0], (byte) 0, (byte) 0, (byte) 0, (byte) dcon, (byte) dbri);
        }
    }
}
