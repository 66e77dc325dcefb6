/*
 * When a row in WifisActivity_search_by_dev's list is tapped, returns that entry's ssid,
 * capabilities and channel to the caller as an OK result and closes the screen. The position
 * indexes wifis directly, so the row order must match that list.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener2 implements AdapterView.OnItemClickListener {

	final WifisActivity_search_by_dev activity;
	DeviceItemClickListener2(WifisActivity_search_by_dev act) {
		activity = act;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceResult deviceResult = activity.wifis.get(position);
		Intent data = new Intent();
		data.putExtra("ssid", deviceResult.ssid);
		data.putExtra("capabilities", deviceResult.capabilities);
		data.putExtra("channel", deviceResult.channel);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
