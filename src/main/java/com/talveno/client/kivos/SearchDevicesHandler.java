/*
 * Receives results from the search and add tasks. Message 1 builds a new adapter over the
 * activity, shows the found count and dismisses the progress dialog. Message 2 refreshes the list
 * and shows how many devices were added.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class SearchDevicesHandler extends  Handler {

    final SearchDevicesActivity activity;

    SearchDevicesHandler(SearchDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                activity.adapter = new DeviceListAdapter2(this.activity);
                this.activity.deviceList.setAdapter(this.activity.adapter);
                String text = String.format( activity.getString(R.string.found_devices), msg.arg1);
                Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
                if (this.activity.progressDialog != null) {
                    this.activity.progressDialog.dismiss();
                    this.activity.progressDialog.cancel();
                }
                break;
            case 2:
                // adapter is null if message 2 arrives before any search has finished; the toast
                // is still shown then.
                if (this.activity.adapter != null) {
                    this.activity.adapter.notifyDataSetChanged();
                }
                text = String.format(this.activity.getString(R.string.added_devices), msg.arg1);
                Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
