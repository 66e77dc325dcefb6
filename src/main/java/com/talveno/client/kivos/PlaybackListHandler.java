/*
 * Drives the playback list screen from messages handled on its thread. These are device replies
 * with recording lists and download answers, download progress and outcome events, session loss
 * and date-input errors. List replies fill two parallel lists on the activity, display strings in
 * pendingBuffers and raw time bytes in pendingData, and the adapter and click listener read both
 * by the same index. Download state lives in the activity's downloading flag, which this handler
 * sets when a download starts and clears on disconnect.
 */
package com.talveno.client.kivos;

import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.p2p.DCamAPI;

import java.io.File;

/**
 * 回放列表消息处理器
 * 负责处理录像信息查询、下载、删除等操作
 */
class PlaybackListHandler extends Handler {
    
    final PlaybackListActivity activity;
    
    PlaybackListHandler(PlaybackListActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 35:
                // 设备返回录像文件列表
                if (msg.obj != null) {
                    byte[] data = (byte[]) msg.obj;
                    
                    // Bytes 0 to 3 form a little-endian int, so bytes 0x10, 0, 0, 0 give 16.
                    int timeLen = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
                            | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
                    
                    int timeNum = data[4] & 0xFF;  // 记录数
                    int dayOffset = data[5] & 0xFF;
                    int totalDays = data[6] & 0xFF;
                    int status = data[7] & 0xFF;
                    // Records begin after a 16-byte header, and fileType is read from byte 8 of
                    // that header.
                    int offset = 16;
                    int fileType = data[8] & 0xFF;
                    
                    if (fileType == 2) {
                        // mp4Records is only ever set to true here and never reset, so once a type-2
                        // reply arrives, later lists also use .mp4.
                        activity.mp4Records = true;
                    }
                    
                    // An empty list shows the toast but does not stop here, so with status 0 the
                    // adapter is still created or refreshed.
                    if (timeNum <= 0) {
                        Toast.makeText(activity.getApplicationContext(), 
                                     R.string.not_in_oneday, 
                                     Toast.LENGTH_SHORT).show();
                    }
                    
                    if (status == 0) {
                        // 解析录像文件列表，每条记录占16字节
                        for (int i = 0; i < timeNum && offset + 8 <= data.length; i++) {
                            // The year is a little-endian 16-bit value, so bytes 0xE0 and 0x07
                            // give 2016.
                            int startYear = (0xFF & data[offset]) | ((0xFF & data[(offset + 1)]) << 8);
                            int startMonth = data[(offset + 2)] & 0xFF;
                            int startDay = data[(offset + 3)] & 0xFF;
                            int reserver = data[(offset + 4)] & 0xFF;
                            int startHour = data[(offset + 5)] & 0xFF;
                            int startMinute = data[(offset + 6)] & 0xFF;
                            int startSecond = data[(offset + 7)] & 0xFF;
                            
                            // Numbers are not zero-padded, so 2016, 3, 5, 9, 7, 2 becomes
                            // 2016-3-5_9:7:2.mp4 when mp4Records is set.
                            String dayTime;
                            if (activity.mp4Records) {
                                dayTime = startYear + "-" + startMonth + "-" + startDay + "_" 
                                         + startHour + ":" + startMinute + ":" + startSecond + ".mp4";
                            } else {
                                dayTime = startYear + "-" + startMonth + "-" + startDay + "_" 
                                         + startHour + ":" + startMinute + ":" + startSecond + ".avi";
                            }
                            
                            // 保存时间信息
                            activity.pendingBuffers.add(dayTime);
                            // The raw 8 bytes are kept at the same index as the text, and
                            // PlaybackItemClickListener passes them on as the DCAM_DayTime_t
                            // extra.
                            byte[] timeBytes = new byte[8];
                            System.arraycopy(data, offset, timeBytes, 0, timeBytes.length);
                            activity.pendingData.add(timeBytes);
                            offset += 16;
                        }
                        
                        Log.e("e", "file_times.len = " + activity.pendingBuffers.size());
                        
                        // The first list creates and attaches the adapter. Later lists only notify
                        // it, and the list is hidden and shown around the refresh.
                        if (activity.recordAdapter == null) {
                            activity.recordAdapter = new PlaybackListAdapter(activity);
                            activity.playbackList.setAdapter(activity.recordAdapter);
                        } else {
                            activity.playbackList.setVisibility(View.GONE);
                            activity.recordAdapter.notifyDataSetChanged();
                            activity.playbackList.setVisibility(View.VISIBLE);
                        }
                    } else if (status == 1) {
                        Toast toast = Toast.makeText(activity, R.string.not_in_oneday, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                break;
                
            case 43:
                byte[] dayTimeData = (byte[]) msg.obj;
                if (dayTimeData[9] == 1) {
                    Toast.makeText(activity.getApplicationContext(), 
                                 "don't find this record file", 
                                 Toast.LENGTH_SHORT).show();
                } else {
                    // While a download is running, a repeated reply starts nothing.
                    if (activity.downloading == false) {
                        activity.downloading = true;
                        // The size is read from bytes 0 to 3 by bytesToIntLE. The flag is set
                        // first, then the download thread starts, then startDownload and the
                        // dialog run.
                        activity.totalBytes = activity.bytesToIntLE(dayTimeData, 0, 4);
                        activity.downloadTask = new PlaybackDownloadTask(activity, activity.fileName);
                        new Thread(activity.downloadTask).start();
                        activity.startDownload();
                        activity.showDownloadDialog();
                    }
                }
                break;
                
            case 888:
                // 下载中刷新下载对话框
                if (activity.downloading) {
                    activity.showDownloadDialog();
                }
                break;
                
            case 889:
                // 下载完成
                if (activity.downloadDialog != null) {
                    activity.downloadDialog.cancel();
                    activity.downloadDialog = null;
                }
                Toast.makeText(activity.getApplicationContext(), R.string.down_suc, Toast.LENGTH_SHORT).show();
                activity.localAdapter.notifyDataSetChanged();
                break;
                
            case 900:
                // 下载失败，删除未完成的文件
                if (activity.downloadDialog != null) {
                    activity.downloadDialog.cancel();
                    activity.downloadDialog = null;
                }
                
                // The partial file under the activity's fileName is removed from iHome/videos on
                // external storage. The result of delete is not used, so a missing file changes
                // nothing.
                String savePath = Environment.getExternalStorageDirectory().getPath() + "/" 
                                + "iHome" + "/" + "videos";
                File saveDir = new File(savePath);
                File file = new File(saveDir.getPath() + File.separator + activity.fileName);
                file.delete();
                
                Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.down_failed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
                
            case 901:
                Toast downedToast = Toast.makeText(activity.getApplicationContext(), R.string.downed, Toast.LENGTH_SHORT);
                downedToast.setGravity(Gravity.CENTER, 0, 0);
                downedToast.show();
                break;
                
            case 222:
                // 设备断开
                if ((msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_REMOTE || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_TIMEOUT || msg.arg1 == DCamAPI.ERR_DCAM_SESSION_CLOSED_CALLED 
                        || msg.arg1 <= 0) && activity.userDataId == msg.arg2) {
                    // Clearing downloading before finish also ends the countdown task's loop at
                    // its next check.
                    activity.downloading = false;
                    activity.hintView.setTextColor(Color.RED);
                    activity.hintView.setText(R.string.disconnected_hint);
                    activity.hintView.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                break;
                
            case 930:
                // 日期格式错误
                Toast badDateToast = Toast.makeText(activity.getApplicationContext(), 
                                              R.string.not_numberss, 
                                              Toast.LENGTH_SHORT);
                badDateToast.setGravity(Gravity.CENTER, 0, 0);
                badDateToast.show();
                break;
        }
    }
}
