/*
 * On message 6 with a byte array, closes the search progress dialog if it is showing, then parses
 * the bytes with the activity's parseWifiInfo. The result is appended to wifis and the list is
 * refreshed. Each message adds one row, and repeated entries are added again.
 */
package com.talveno.client.kivos;

import android.os.Handler;
import android.os.Message;

class SearchDeviceHandler extends Handler {
	
	final WifisActivity_search_by_dev activity;
	SearchDeviceHandler(WifisActivity_search_by_dev act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 6:
		{
			if(msg.obj == null) {
				return;
			}
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
        		activity.progressDialog.dismiss();
        		activity.progressDialog.cancel();
        	}
			byte[] info = (byte[]) msg.obj;
			DeviceResult deviceResult = activity.parseWifiInfo(info);
			activity.wifis.add(deviceResult);
			activity.wifiAdapter.notifyDataSetChanged();
			break;
		}
		}
	}
	
}
