/*
 * On each scan-results broadcast, closes the progress dialog if it is showing and replaces
 * WifisActivity.scanResults with the manager's latest results. It then refreshes the list and
 * starts another scan, so scanning repeats while the receiver stays registered.
 */
package com.talveno.client.kivos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

class WifiScanReceiver extends BroadcastReceiver {
	
	final WifisActivity activity;
	WifiScanReceiver(WifisActivity act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
        		activity.progressDialog.dismiss();
        		activity.progressDialog.cancel();
        	}

			activity.scanResults = activity.wifiManager.getScanResults();
			activity.wifiAdapter.notifyDataSetChanged();
			
			// Starting the next scan here keeps results arriving; broadcasts with other actions
			// are ignored.
			activity.wifiManager.startScan();
		}
	}
}
