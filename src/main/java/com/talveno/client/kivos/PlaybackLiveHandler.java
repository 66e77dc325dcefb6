/*
 * Acts on messages from the playback threads and the device connection, changing the UI and
 * playback state. Message 1111 shows the wait dialog. Message 222 closes the activity when its own
 * session, matched by arg2 against userData, reports a closed or non-positive status. Message 37
 * carries a play-control reply whose command code picks the action. The handler sets the
 * activity's liveMode, isPaused and firstRun flags and starts or stops the audio and video
 * threads.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.p2p.DCamAPI;

class PlaybackLiveHandler extends Handler {

    final PlaybackLiveActivity activity;

    PlaybackLiveHandler(PlaybackLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1111:
                this.activity.showWaitDialog();
                break;
            case 222:
                // Matching arg2 with userData ignores disconnects from other sessions; handle -1
                // marks the connection gone before finish.
                if ((msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_REMOTE
                        || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_TIMEOUT
                        || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_CALLED || msg.arg1 <= 0)
                        && this.activity.userData == msg.arg2) {
                    this.activity.handle = -1;
                    // The toast is shown only while the activity is resumed.
                    if (this.activity.resumed) {
                        Toast.makeText(this.activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                    }
                    this.activity.finish();
                }
                break;
            case 37:
                if (msg.obj != null) {
                    // Reply layout: the command as a short at offset 0, read by
                    // ByteUtils.readShort, then the result byte at 4, where 0 means success, and
                    // for command 0 a frame count byte at 5.
                    byte[] reply = (byte[]) msg.obj;
                    int cmd = ByteUtils.readShort(reply, 0);
                    int result = reply[4] & 0xFF;
                    Log.e("e", "play control cmd = " + cmd + "    totaltime = " + this.activity.frameCount);
                    //开始播放成功
                    if (cmd == 0) {
                        // On success both decoders start and the pause button is enabled and wired
                        // to the activity; a positive result only shows a failure toast, and a
                        // negative one is ignored.
                        if (result == 0) {
                            this.activity.frameCount = (reply[5] & 0xFF);
                            this.activity.startVideo();
                            this.activity.startAudio();
                            Toast.makeText(this.activity, R.string.play_success, Toast.LENGTH_SHORT).show();
                            this.activity.pauseView.setClickable(true);
                            this.activity.pauseView.setOnClickListener(this.activity);
                            this.activity.isPaused = false;
                            this.activity.liveMode = true;
                            this.activity.pauseView.setBackgroundResource(R.drawable.pause);
                        } else if (result > 0) {
                            Toast.makeText(this.activity, R.string.play_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else if (cmd == 4) {
                        // Command 4 ends playback: both threads stop, firstRun is set, any timer
                        // is cancelled, the button is disabled and the activity closes.
                        Log.e("e", "play end ....................");
                        this.activity.stopAudio();
                        this.activity.stopVideo();
                        this.activity.firstRun = true;
                        if (this.activity.timer != null) {
                            this.activity.timer.cancel();
                            this.activity.timer = null;
                        }
                        Toast.makeText(this.activity, R.string.play_end, Toast.LENGTH_SHORT).show();
                        this.activity.pauseView.setEnabled(false);
                        this.activity.finish();
                    } else if (cmd == 1) {
                        // Commands 1 and 2 switch the button between the play and pause images and
                        // clear or set liveMode, acting only on a zero result.
                        if (result == 0) {
                            this.activity.liveMode = false;
                            this.activity.pauseView.setBackgroundResource(R.drawable.play);
                        }
                    } else if (cmd == 2) {
                        if (result == 0) {
                            this.activity.liveMode = true;
                            this.activity.pauseView.setBackgroundResource(R.drawable.pause);
                        }
                    } else if (cmd == 3) {
                        // Command 3 also stops both threads and sets isPaused, where command 1
                        // only changes liveMode and the image.
                        if (result == 0) {
                            this.activity.stopAudio();
                            this.activity.stopVideo();
                            this.activity.isPaused = true;
                            this.activity.liveMode = false;
                            this.activity.pauseView.setBackgroundResource(R.drawable.play);
                        }
                    }
                }
                break;
        }
    }
}
