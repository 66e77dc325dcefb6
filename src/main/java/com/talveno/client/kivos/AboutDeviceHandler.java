/*
 * Fills an about-device screen from handler messages that carry device replies. Depending on the
 * message code, it shows a firmware number, unpacks a fixed-layout block into the network mode and
 * SSID labels, or marks the activity's handle closed on a disconnect for its own channel.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.p2p.SEARCH_RESP;

import java.util.Arrays;

class AboutDeviceHandler extends Handler {
    final AboutDeviceActivity activity;

    AboutDeviceHandler(AboutDeviceActivity aboutDeviceActivity) {
        this.activity = aboutDeviceActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                if (msg.obj != null) {
                    // The firmware number is the int that ByteUtils.readInt takes from the start
                    // of the payload.
                    this.activity.firmwareVersionView.setText("" + ByteUtils.readInt((byte[]) msg.obj, 0));
                }
                break;
            case 25:
                if (msg.obj != null) {
                    // The SSID sits in bytes 0–63, the mode at 84, an encryption byte at 95 and a
                    // key in 96–159, so the payload needs at least 160 bytes or the second copy
                    // throws. Modes other than 1 and 2 leave the label unchanged.
                    byte[] pData = (byte[]) msg.obj;
                    int networkMode = pData[84] & 255;
                    byte[] ssidBytes = new byte[64];
                    Arrays.fill(ssidBytes, (byte) 0);
                    System.arraycopy(pData, 0, ssidBytes, 0, ssidBytes.length);
                    String ssid = SEARCH_RESP.bytesToString(ssidBytes);
                    ssid.trim();
                    int encType = pData[95] & 255;
                    byte[] keyBytes = new byte[64];
                    Arrays.fill(keyBytes, (byte) 0);
                    System.arraycopy(pData, 96, keyBytes, 0, keyBytes.length);
                    String szKey = SEARCH_RESP.bytesToString(keyBytes);
                    if (networkMode == 1) {
                        this.activity.networkModeView.setText("AP");
                    } else if (networkMode == 2) {
                        this.activity.networkModeView.setText("Wi-Fi");
                    }
                    this.activity.ssidView.setText(ssid);
                }
                break;
            case 222:
                // Only codes -12 to -14 count, and only for this screen's ioChannel. The toast is
                // skipped unless the screen is resumed.
                if ((msg.arg1 == -12 || msg.arg1 == -13 || msg.arg1 == -14) && this.activity.ioChannel == msg.arg2) {
                    this.activity.handle = -1;
                    if (this.activity.resumed) {
                        Toast.makeText(this.activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
