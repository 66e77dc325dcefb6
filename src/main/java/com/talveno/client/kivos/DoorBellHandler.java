/*
 * Turns doorbell messages into sounds, a screen wake and the live view, running on the looper of
 * the thread that created it. Message 88 carries a channel number in arg1 and an event code in
 * arg2. Message 1025 carries a device id string, posted by DoorBellSocketClient. Both resolve the
 * device to its index in owner.cameraList and start DeviceLiveActivity at that index. Both are
 * ignored while owner.eventsEnabled is false. Messages 0 and 1 only show toasts.
 */
package com.talveno.client.kivos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;

class DoorBellHandler extends Handler {
    final CameraManager owner;

    DoorBellHandler(final CameraManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(final Message msg) {
        Log.e("DoorBell", "handleMessage pUserData............" + msg.what);
        switch (msg.what) {
            // arg1 is a channel stored as a value in deviceChannels; the string device id is the
            // key of the first entry whose value equals it.
            case 88: {
                if (this.owner.eventsEnabled) {
                    final int channel = msg.arg1;
                    final int msgID = msg.arg2;
                    String did = null;
                    String name = null;
                    final Iterator<Map.Entry<String, Integer>> iterator = this.owner.deviceChannels.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Integer> entry = iterator.next();
                        Log.e("e", String.valueOf(entry.getKey()) + "..........entry = " + entry.getValue());
                        if (entry.getValue() == channel) {
                            did = entry.getKey();
                            Log.i("DoorBell", "Receive devID=" + did);
                            break;
                        }
                    }
                    if (did != null) {
                        // Linear search for the camera with this dev_id; its index is what
                        // DeviceLiveActivity receives as position_of_data.
                        int i = 0;
                        while (i < this.owner.cameraList.size()) {
                            final Map<String, String> camera = this.owner.cameraList.get(i);
                            if (did.equals(camera.get("dev_id"))) {
                                name = camera.get("cam_name");
                                break;
                            }
                            ++i;
                        }
                        // -1 when the device is not in the camera list
                        if (i >= this.owner.cameraList.size()) {
                            i = -1;
                        }
                        if (i != -1) {
                            // Code 3 plays the knock sound, looping only while no call has
                            // disabled motion alerts. In silent mode a single vibration replaces
                            // the sound.
                            if (msgID == 3) {
                                if (this.owner.isSilent()) {
                                    // Vibration pattern: wait 100 ms, buzz 10 ms, wait 100 ms,
                                    // buzz 2000 ms; the -1 repeat index means it plays once.
                                    this.owner.vibrator.vibrate(new long[]{100L, 10L, 100L, 2000L}, -1);
                                } else {
                                    if (!this.owner.motionDisabled) {
                                        this.owner.loopAlarm = true;
                                    } else {
                                        this.owner.loopAlarm = false;
                                    }
                                    this.owner.playAlarm(this.owner.alarmPlayer, this.owner.context, R.raw.door_knock, this.owner.loopAlarm);
                                }
                            } else if (msgID == 1) {
                                if (this.owner.isSilent()) {
                                    this.owner.vibrator.vibrate(new long[]{100L, 10L, 100L, 1000L}, -1);
                                } else {
                                    Log.e("e", "playedFlags = " + this.owner.playing);
                                    this.owner.loopAlarm = true;
                                    this.owner.playAlarm(this.owner.alarmPlayer, this.owner.context, R.raw.glory, true);
                                }
                            }
                            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so
                            // acquiring and at once releasing it just wakes the display before the
                            // activity starts.
                            final PowerManager.WakeLock wakeLock = ((PowerManager) this.owner.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
                            wakeLock.acquire();
                            wakeLock.release();
                            this.owner.isLiveActivityOnTop();
                            final Intent intent = new Intent(this.owner.context, DeviceLiveActivity.class);
                            intent.putExtra("isByDoorbell", true);
                            intent.putExtra("position_of_data", i);
                            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
                            // from a context that is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ByteUtils.openedByDoorbell = true;
                            this.owner.context.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Arrives two seconds after a type-9 push event, with msg.obj holding the device id.
            // It does the same index search, screen wake and launch as case 88, but plays no
            // sound.
            case 1025: {
                if (this.owner.eventsEnabled) {
                    final String did = (String) msg.obj;
                    if (did != null) {
                        int i = 0;
                        while (i < this.owner.cameraList.size()) {
                            final Map<String, String> camera = this.owner.cameraList.get(i);
                            if (did.equals(camera.get("dev_id"))) {
                                break;
                            }
                            ++i;
                        }
                        // -1 when the device is not in the camera list
                        if (i >= this.owner.cameraList.size()) {
                            i = -1;
                        }
                        if (i != -1) {
                            final PowerManager.WakeLock wakeLock = ((PowerManager) this.owner.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
                            wakeLock.acquire();
                            wakeLock.release();
                            this.owner.isLiveActivityOnTop();
                            final Intent intent = new Intent(this.owner.context, DeviceLiveActivity.class);
                            intent.putExtra("isByDoorbell", true);
                            intent.putExtra("position_of_data", i);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ByteUtils.openedByDoorbell = true;
                            this.owner.context.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // 0 and 1 only show toasts; 1 reads its text from the message bundle under the key
            // text.
            case 0: {
                Toast.makeText(this.owner.context, "getDoorBellData.......", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                Toast.makeText(this.owner.context, (String) msg.getData().get("text"), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
