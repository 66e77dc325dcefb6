/*
 * Runs on a worker thread while the activity's downloading flag is set, taking chunks from
 * frameQueue and appending their payload to fileName under iHome/videos on external storage. Each
 * chunk has a 12-byte header: total size at offset 0 and chunk length at offset 4, both read with
 * bytesToIntLE, and an end flag at byte 10. Progress goes to uiHandler as message 888 per written
 * chunk and 889 on completion. An optional log appends sizes to playBackLog when saveLog is true.
 */
package com.talveno.client.kivos;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把PlayList 队列中的数据写到SD卡中
 */
class PlaybackDownloadTask implements Runnable {
    private String fileName = null;
    private FileOutputStream videoOut = null;
    private File file = null;
    private File logFile = null;
    private boolean saveLog = false;
    private FileOutputStream logOut = null;
    final PlaybackListActivity activity;

    public PlaybackDownloadTask(PlaybackListActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (saveLog) {
            try {
                String sdPath = Environment.getExternalStorageDirectory().getPath();
                logFile = new File(sdPath + File.separator + "playBackLog");
                logOut = new FileOutputStream(logFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // endflags keeps the last written chunk's byte 10; a value of 1 marks the final chunk and
        // ends the loop.
        int endflags = 0;
        Log.i("i", ".............1.......");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            String dir = sdCardDir.getPath() + "/" + "iHome" + "/" + "videos";
            File videoDir = new File(dir);
            // mkdirs creates iHome and videos together when missing; a failure to create them
            // surfaces when the stream is opened below.
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            file = new File(videoDir.getPath() + File.separator + fileName);
            try {
                // FileOutputStream without append truncates an existing file of the same name.
                videoOut = new FileOutputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                // Without a file the download fails: message 900 closes the progress and says so.
                this.activity.downloading = false;
                this.activity.uiHandler.sendEmptyMessage(900);
                return;
            }

            // The loop ends when downloading is cleared, either from outside or by the end flag
            // below.
            while (this.activity.downloading) {
                if (this.activity.frameQueue != null) {
                    if (!this.activity.frameQueue.isEmpty()) {
                        byte[] data = this.activity.frameQueue.removeFirst();
                        this.activity.count++;
                        try {
                            // Only a chunk longer than its stated length is written. A 1036-byte
                            // chunk stating 1024 passes, and the 1024 bytes after its 12-byte
                            // header are written. A chunk no longer than its stated length is
                            // skipped without updating progress.
                            if (data.length > this.activity
                                    .bytesToIntLE(data, 4, 4)) {
                                videoOut.write(data, 12, data.length - 12);
                                // totalBytes is overwritten with each chunk's total, while
                                // downloadedBytes accumulates the stated lengths, so their ratio
                                // is the progress.
                                this.activity.totalBytes = this.activity.bytesToIntLE(data, 0, 4);
                                this.activity.downloadedBytes += this.activity.bytesToIntLE(
                                        data, 4, 4);
                                endflags = data[10] & 0xff;
                                if (saveLog && logOut != null) {
                                    String logLine = "totalsize: " + this.activity.totalBytes + "  downCount_size:"
                                            + this.activity.downloadedBytes + "   endflags:"
                                            + endflags + "\n";
                                    try {
                                        logOut.write(logLine.getBytes());
                                        logOut.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                                this.activity.uiHandler.sendEmptyMessage(888);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // On the end flag both counters return to zero before loadLocalVideos is
                        // called, so the next download starts counting from zero.
                        if (endflags == 1) {
                            this.activity.totalBytes = this.activity.downloadedBytes = 0;
                            this.activity.downloading = false;
                            this.activity.loadLocalVideos();
                            break;
                        }
                    } else {
                        // An empty queue is rechecked after one second.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 889 is sent only when the end flag was seen; a download stopped by clearing the flag
            // ends without it.
            if (endflags == 1) {
                this.activity.uiHandler.sendEmptyMessage(889);
            }
            Log.e("e", "DownLoad end ....2..");
            try {
                if (saveLog) {
                    logOut.close();
                }
                videoOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.activity.downloading = false;
        } else {
            // A toast needs a looper, so it is shown from the UI thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), "SD Card",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
