/*
 * Shows WifisActivity's scanResults as wifi_item rows, with the SSID as reported and below it the
 * BSSID and signal level. The list is read on every call, so a replaced scanResults shows only
 * after notifyDataSetChanged; a null list counts as empty.
 */
package com.talveno.client.kivos;

import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class WifiListAdapter extends BaseAdapter {
	
	final WifisActivity activity;
	WifiListAdapter(WifisActivity act) {
		activity = act;
	}

	@Override
	public int getCount() {
		return activity.scanResults != null ? activity.scanResults.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers read entries from scanResults by position,
		// as WifiItemClickListener does.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WifiViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(activity.getApplicationContext(), R.layout.wifi_item, null);

			holder = new WifiViewHolder();
			holder.ssidView = (TextView) convertView.findViewById(R.id.text_ssid);
			holder.otherView = (TextView) convertView.findViewById(R.id.text_other);
			convertView.setTag(holder);
		} else {
			holder = (WifiViewHolder) convertView.getTag();
		}

		final ScanResult scanResult = activity.scanResults.get(position);
		// The SSID is shown as stored, quotes included; WifiItemClickListener strips them only on
		// selection.
		holder.ssidView.setText(scanResult.SSID);
		// Example: BSSID aa:bb:cc:dd:ee:ff at level -55 shows as "aa:bb:cc:dd:ee:ff  -55", with
		// two spaces between.
		holder.otherView.setText(String.format("%s  %d", scanResult.BSSID, scanResult.level));
		return convertView;
	}

}
