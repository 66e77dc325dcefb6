/*
 * Drives the live device screen from handler messages that carry device replies and events.
 * handleMessage switches on the message code, reads a byte-array payload at fixed offsets, and
 * updates the fields, views and helper threads of the activity it was built with. It also starts
 * work such as video, audio, status polling, talk-back recording and a database save. A disconnect
 * message for the activity's session clears the session handle, stops the media threads and closes
 * the screen. The door-code message sends the typed code through camApi.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.p2p.DCamAPI;

class DeviceLiveHandler extends Handler {
    /**
     * Every case reads or changes fields of this activity.
     */
    final DeviceLiveActivity activity;

    DeviceLiveHandler(DeviceLiveActivity deviceLiveActivity) {
        this.activity = deviceLiveActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast runs before the switch, so every message's obj must be null or a byte array.
        // Cases that read pData without a null check also need a non-null payload.
        byte[] pData = (byte[]) msg.obj;
        switch (msg.what) {
            case 2:
                // Tears the session down when arg1 is one of the three session-closed codes or any
                // value up to 0, but only if arg2 equals the activity's userData, so messages for
                // another session are ignored.
                if ((msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_REMOTE || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_TIMEOUT || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_CALLED || msg.arg1 <= 0) && this.activity.userData == msg.arg2) {
                    Log.e("DeviceLiveAct", "DATA_FROM_REMOTE_ERROR = " + msg.arg1 + "  pUserData = " + msg.arg2);
                    // The handle is set to -1 first, and the click listener treats a negative
                    // handle as no session.
                    this.activity.sessionHandle = -1;
                    if (this.activity.videoThread != null) {
                        this.activity.videoThread.stop();
                    }
                    if (this.activity.audioThread != null) {
                        this.activity.audioThread.stop();
                    }
                    Toast.makeText(this.activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                    // finish runs after both media threads are told to stop.
                    this.activity.finish();
                }
                break;
            case 5:
                this.activity.startVideo();
                this.activity.startAudio();
                this.activity.applyProductType();
                // The null check keeps a repeated message 5 from starting a second status poller,
                // while video, audio and product-type setup run again each time.
                if (this.activity.statusThread == null) {
                    this.activity.statusThread = new StatusPollTask(this.activity);
                    new Thread(this.activity.statusThread).start();
                }
                break;
            case 7:
                String toastText = msg.getData().getString("toast_text");
                // A missing text falls back to a single space, so makeText always gets a string.
                Toast.makeText(this.activity, toastText == null ? " " : toastText, Toast.LENGTH_SHORT).show();
                break;
            case 8:
                // Same as message 7, but reads the toast_textT key.
                String capacityText = msg.getData().getString("toast_textT");
                Toast.makeText(this.activity, capacityText == null ? " " : capacityText, Toast.LENGTH_SHORT).show();
                break;
            case 15:
                if (msg.obj == null) {
                    return;
                }
                // A first byte of 0 starts a recorder thread. Any other value undoes the speak
                // state and reports failure.
                if ((pData[0] & 255) == 0) {
                    this.activity.speakThread = new AudioRecorder(this.activity);
                    new Thread(this.activity.speakThread).start();
                    Toast.makeText(this.activity, R.string.start_speak, Toast.LENGTH_SHORT).show();
                    return;
                }
                this.activity.stopSpeak();
                this.activity.speakView.setBackgroundResource(R.drawable.speak_normal);
                this.activity.isSpeaking = false;
                Toast.makeText(this.activity, R.string.start_speak_failed, Toast.LENGTH_SHORT).show();
                break;
            case 17:
                if (msg.obj != null) {
                    byte[] eventData = (byte[]) msg.obj;
                    // The event type is a short at offset 0 and the status is the byte at offset
                    // 2. Only type 3 is acted on: status 1 plays the knock sound and status 0
                    // closes the screen.
                    short eventType = ByteUtils.readShort(eventData, 0);
                    int status = eventData[2] & 255;
                    if (eventType == 3) {
                        if (status == 1) {
                            this.activity.createPlayer(this.activity.alarmPlayer, this.activity, R.raw.door_knock);
                        } else if (status == 0) {
                            this.activity.finish();
                        }
                    }
                }
                break;
            case 25:
                if (msg.obj != null) {
                    byte[] pInfo = (byte[]) msg.obj;
                    // Byte 85 is the device type and byte 86 the product type. Types 1 and 2 show
                    // the controls, 3 and 100 hide them, and any other value keeps the current
                    // visibility.
                    int devType = pInfo[85] & 255;
                    this.activity.productType = pInfo[86] & 255;
                    if (this.activity.productType == 1) {
                        this.activity.controlsHidden = false;
                        this.activity.updateControlVisibility(this.activity.controlsHidden);
                    } else if (this.activity.productType == 2) {
                        this.activity.controlsHidden = false;
                        this.activity.updateControlVisibility(this.activity.controlsHidden);
                    } else if (this.activity.productType == 3) {
                        this.activity.controlsHidden = true;
                        this.activity.updateControlVisibility(this.activity.controlsHidden);
                    } else if (this.activity.productType == 100) {
                        org.libsdl.util.c.b("e", "...........product_type.........=" + this.activity.productType);
                        this.activity.controlsHidden = true;
                        this.activity.updateControlVisibility(this.activity.controlsHidden);
                    }
                    // The save starts after productType is assigned, so the stored row carries the
                    // value just read.
                    new Thread(new DeviceInfoUpdater(this, devType)).start();
                }
                break;
            case 31:
                if (msg.obj != null) {
                    byte[] replyInfo = (byte[]) msg.obj;
                    // Byte 0 names the command the reply is for and byte 1 its result, with 0
                    // meaning success. Commands 24, 8 and 16 share the generic success and failure
                    // toasts, command 2 reports a resolution change, and other commands are
                    // ignored.
                    int command = replyInfo[0] & 255;
                    int result = replyInfo[1] & 255;
                    if (command != 24 && command != 8 && command != 16) {
                        if (command == 2) {
                            if (result == 0) {
                                // On success the button follows the mode the activity requested in
                                // resolutionMode, not a value from the reply.
                                if (ResolutionMode.SET_TO_NORMAL == this.activity.resolutionMode) {
                                    this.activity.normalHdView.setBackgroundResource(R.drawable.normal_hd_normal);
                                    this.activity.isNormalMode = true;
                                    Toast.makeText(this.activity, R.string.normal, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                this.activity.normalHdView.setBackgroundResource(R.drawable.normal_hd_pressed);
                                this.activity.isNormalMode = false;
                                Toast.makeText(this.activity, R.string.hd, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(this.activity, R.string.set_resolution_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else if (result == 0) {
                        Toast.makeText(this.activity, R.string.set_dev_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this.activity, R.string.set_dev_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 33:
                if (msg.obj != null) {
                    byte[] pInfo = (byte[]) msg.obj;
                    if ((pInfo[0] & 255) == 24) {
                        try {
                            // Bytes 6 and 7 hold contrast and brightness on a 0–255 scale,
                            // converted to 0–100 by truncation. A raw 128 gives 128 / 255 * 100 =
                            // 50.19, stored as 50, and a raw 255 gives 100.
                            int contrastRaw = pInfo[6] & 255;
                            int brightnessRaw = pInfo[7] & 255;
                            org.libsdl.util.c.b("", "1111111111111111111" + contrastRaw + "ggg" + brightnessRaw);
                            this.activity.deviceContrast = (int) ((((double) contrastRaw) / 255.0d) * 100.0d);
                            this.activity.deviceBrightness = (int) ((((double) brightnessRaw) / 255.0d) * 100.0d);
                            org.libsdl.util.c.b("", "1111111111111111111" + this.activity.deviceContrast + "ggg" + this.activity.deviceBrightness);
                            // The received levels are also copied into brightness and contrast.
                            this.activity.contrast = this.activity.deviceContrast;
                            this.activity.brightness = this.activity.deviceBrightness;
                            // The bars and labels show the converted percentages, not the raw
                            // bytes.
                            this.activity.contrastBar.setProgress(this.activity.deviceContrast);
                            this.activity.brightnessBar.setProgress(this.activity.deviceBrightness);
                            this.activity.brightnessText.setText(this.activity.getString(R.string.brightness) + " " + this.activity.deviceBrightness);
                            this.activity.contrastText.setText(this.activity.getString(R.string.contrast) + " " + this.activity.deviceContrast);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    return;
                }
                break;
            case 47:
                if (msg.obj != null) {
                    // Result 0 means recording started. Results 1 and 3 both give the no-SD-card
                    // toast, 2 gives the no-space toast, and other values are silent. Only result
                    // 0 sets isRecording.
                    int result = pData[0] & 255;
                    if (result == 0) {
                        this.activity.enableRecordDot();
                        Toast.makeText(this.activity, R.string.start_record, Toast.LENGTH_SHORT).show();
                        this.activity.isRecording = true;
                        return;
                    } else if (result == 1) {
                        Toast.makeText(this.activity, R.string.start_record_failed_no_sdcard, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (result == 2) {
                        Toast.makeText(this.activity, R.string.start_record_failed_no_space, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (result == 3) {
                        Toast.makeText(this.activity, R.string.start_record_failed_no_sdcard, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 49:
                // Only a result byte of 0 counts as stopped. Anything else leaves the record dot
                // and isRecording as they were.
                if (msg.obj == null || (pData[0] & 255) != 0) {
                    return;
                }
                this.activity.disableRecordDot();
                Toast.makeText(this.activity, R.string.stoped_record, Toast.LENGTH_SHORT).show();
                this.activity.isRecording = false;
                break;
            case 53:
                if (msg.obj != null) {
                    byte[] msgAlarmStatusInfo = (byte[]) msg.obj;
                    // The channel is a little-endian 16-bit value from bytes 0 and 1, so bytes {1,
                    // 0} give channel 1, the only channel handled.
                    int nChannelNO = ((msgAlarmStatusInfo[1] & 255) << 8) | (msgAlarmStatusInfo[0] & 255);
                    int status = msgAlarmStatusInfo[2] & 255;
                    if (nChannelNO != 1) {
                        return;
                    }
                    // Status 1 shows recording and 0 clears it, and both make the remote record
                    // view clickable again. Other statuses change nothing.
                    if (status == 1) {
                        this.activity.enableRecordDot();
                        this.activity.isRecording = true;
                        this.activity.remoteRecView.setClickable(true);
                    } else if (status == 0) {
                        this.activity.disableRecordDot();
                        this.activity.isRecording = false;
                        this.activity.remoteRecView.setClickable(true);
                    }
                }
                break;
            case 55:
                if (msg.obj != null) {
                    // A first byte of 1 is the only success value. Every other value, including 0,
                    // reports failure.
                    if ((pData[0] & 255) == 1) {
                        Toast.makeText(this.activity, R.string.open_door_success, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Toast.makeText(this.activity, R.string.open_door_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                break;
            case 70:
                // On failure, the local motion mode is flipped back so it matches the device.
                if ((pData[0] & 255) == 0) {
                    // On success the button simply shows the mode already held locally.
                    Toast.makeText(this.activity.getApplicationContext(), R.string.set_success, Toast.LENGTH_SHORT).show();
                    if (this.activity.motionDetectMode == 1) {
                        this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
                        return;
                    } else {
                        this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
                        return;
                    }
                }
                Toast.makeText(this.activity.getApplicationContext(), R.string.set_failed, Toast.LENGTH_SHORT).show();
                if (this.activity.motionDetectMode == 1) {
                    this.activity.motionDetectMode = 0;
                    this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
                    return;
                }
                this.activity.motionDetectMode = 1;
                this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
                break;
            // Bytes 0, 1 and 2 are motion detection, photo count and delay. Mode 1 shows the mobile indicator.
            case 72: {
                byte[] modeInfo = (byte[]) msg.obj;
                this.activity.motionDetectMode = modeInfo[0] & 255;
                this.activity.photoCount = modeInfo[1] & 255;
                // photoCount and delayMode are stored without touching any view.
                this.activity.delayMode = modeInfo[2] & 255;
                if (this.activity.motionDetectMode == 1) {
                    // moveInfoImage is shown only in mode 1 and hidden for every other mode.
                    this.activity.moveInfoImage.setVisibility(View.VISIBLE);
                    this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_pressed);
                    return;
                }
                this.activity.moveInfoImage.setVisibility(View.GONE);
                this.activity.normalMobileButton.setBackgroundResource(R.drawable.mobile_normal);
                break;
            }
            case 77:
                if ((pData[0] & 255) != 1) {
                }
                break;
            case 1010:
                this.activity.videoView.setBackgroundDrawable(null);
                break;
            case 1793:
                // A byte 0 of 0 toggles alarmOn and swaps the speak view image to match. Any other
                // value leaves both unchanged.
                if ((pData[0] & 255) == 0) {
                    if (this.activity.alarmOn) {
                        this.activity.alarmOn = false;
                        this.activity.speakView.setBackgroundResource(R.drawable.button_alarm_selector);
                        return;
                    }
                    this.activity.alarmOn = true;
                    this.activity.speakView.setBackgroundResource(R.drawable.alarm_pressed);
                }
                break;
            case 1795:
                // Unlike message 1793, this sets the alarm state directly: a byte 0 of 1 turns it
                // on, and anything else turns it off.
                if ((pData[0] & 255) == 1) {
                    this.activity.alarmOn = true;
                    this.activity.speakView.setBackgroundResource(R.drawable.alarm_pressed);
                    return;
                }
                this.activity.alarmOn = false;
                this.activity.speakView.setBackgroundResource(R.drawable.button_alarm_selector);
                break;
            case 9130:
                // The typed code is sent only when it has exactly 4 characters. In every case the
                // code, the text field and the popup are then cleared.
                if (this.activity.passwordText != null && this.activity.passwordText.length() == 4) {
                    this.activity.camApi.TALVENO_LiBOpenDoor(this.activity.sessionHandle, this.activity.passwordText);
                }
                this.activity.passwordText = null;
                this.activity.passwordEdit.setText("");
                this.activity.passwordPopup.dismiss();
                break;
            default:
                break;
        }
    }
}
