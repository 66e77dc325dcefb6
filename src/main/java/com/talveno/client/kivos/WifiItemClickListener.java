/*
 * Returns the tapped scan result to the caller as an OK result and closes the screen. The result
 * carries the SSID and the security type from WifisActivity.getSecurityType. Unlike
 * DeviceItemClickListener2, no channel extra is sent.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.AdapterView;

class WifiItemClickListener implements AdapterView.OnItemClickListener {

	final WifisActivity activity;
	WifiItemClickListener(WifisActivity act) {
		activity = act;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScanResult scanResult = activity.scanResults.get(position);
		// An SSID wrapped in double quotes is sent without them: "\"Home\"" becomes Home, while an
		// unquoted Home is sent unchanged.
		if(scanResult.SSID.startsWith("\"") && scanResult.SSID.endsWith("\"")) {
			CharSequence substring = scanResult.SSID.subSequence(1, scanResult.SSID.length() - 1);
			String ssid = substring.toString();
			int capabilities = activity.getSecurityType(scanResult);
			Intent data = new Intent();
			data.putExtra("ssid", ssid);
			data.putExtra("capabilities", capabilities);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		} else {
			String ssid = scanResult.SSID;
			int capabilities = activity.getSecurityType(scanResult);
			Intent data = new Intent();
			data.putExtra("ssid", ssid);
			data.putExtra("capabilities", capabilities);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
	}
}
