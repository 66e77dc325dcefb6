/*
 * Handles a tap on a playback row's download button, and does nothing while a download is already
 * running. It builds the target file name from the device id and the row's entry. If a listed
 * title already contains that name, it sends message 901; otherwise it asks camApi to download the
 * record whose start time is packed in the first eight bytes of the row's data.
 */
package com.talveno.client.kivos;

import android.util.Log;
import android.view.View;

class DownloadClickListener implements View.OnClickListener{
    final PlaybackListAdapter owner;
    private final int position;

    DownloadClickListener(PlaybackListAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if(!owner.activity.downloading ){

            byte[] recordName = new byte[16];

            owner. activity.fileName = owner.activity.devId + "_" + owner.activity.pendingBuffers.get(position);

            // contains matches substrings, so a title that merely includes the name also counts as
            // already present.
            if (owner.activity.matchedTitles != null) {
                for (String item : owner.activity.matchedTitles) {
                    if (item.contains(owner.activity.fileName)) {
                        owner.activity.uiHandler.sendEmptyMessage(901);
                        return;
                    }
                }
            }
            System.arraycopy(owner.activity.pendingData.get(position), 0, recordName, 0, 8);

            // record start: little-endian year, then month, day, hour, minute, second, ms
            int year = ((owner.activity.pendingData.get(position)[1] & 0xff) << 8) | (owner.activity.pendingData.get(position)[0] & 0xff);
            int month = owner.activity.pendingData.get(position)[2] & 0xff;
            int day = owner.activity.pendingData.get(position)[3] & 0xff;
            int start_hour = owner.activity.pendingData.get(position)[4] & 0xff;
            int start_mintue = owner.activity.pendingData.get(position)[5] & 0xff;
            int start_sec = owner.activity.pendingData.get(position)[6] & 0xff;
            int start_ms = owner.activity.pendingData.get(position)[7] & 0xff;
            Log.e("e","TALVENO_LibDowloadRecordFile.................");
            owner.activity.camApi.TALVENO_LibDowloadRecordFile(owner.activity.handle, year, month, day, start_hour, start_mintue, start_sec, start_ms);
        }
    }
}
