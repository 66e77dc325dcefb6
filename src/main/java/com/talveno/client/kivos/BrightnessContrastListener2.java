/*
 * Keeps the activity's brightness and contrast fields and their labels in step with the two bars
 * on every change, then on release sends one parameter call carrying both scaled values, so the
 * value not being dragged is always resent too. Nothing is sent while the session handle is
 * negative, and a bar that is neither of the two is ignored.
 */
package com.talveno.client.kivos;

import android.widget.SeekBar;

/**
 * The live screen's brightness and contrast bars: tracks their values and sends both to the device
 * when a drag ends.
 */
class BrightnessContrastListener2 implements SeekBar.OnSeekBarChangeListener {
    final DeviceLiveActivity activity;

    BrightnessContrastListener2(DeviceLiveActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (this.activity.brightnessBar == bar) {
            this.activity.brightness = progress;
            this.activity.brightnessText.setText(this.activity.getString(R.string.brightness) + " " + this.activity.brightness);
        } else if (this.activity.contrastBar == bar) {
            this.activity.contrast = progress;
            this.activity.contrastText.setText(this.activity.getString(R.string.contrast) + " " + this.activity.contrast);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.activity.sessionHandle < 0) {
            return;
        }
        // Parameter 8 is contrast and 16 is brightness; both 0-100 values go scaled to 0-255.
        byte param;
        if (this.activity.contrastBar == seekBar) {
            param = 8;
        } else if (this.activity.brightnessBar == seekBar) {
            param = 16;
        } else {
            return;
        }
        // Scaling maps 0-100 to 0-255 and truncates: 50 gives 127.5, sent as 127, and 100 gives
        // 255, which the byte cast stores as -1 with the bits 0xFF.
        int dcon = (int) ((this.activity.contrast * 255.0d) / 100.0d);
        int dbri = (int) ((this.activity.brightness * 255.0d) / 100.0d);
        this.activity.camApi.TALVENO_LiBSetDevParameter(this.activity.sessionHandle, param, (byte) 0, (byte) 0, (byte) 0, (byte) dcon, (byte) dbri);
    }
}
