/*
 * Shows WifisActivity_search_by_dev's wifis list as wifi_item rows, with the ssid in one text view
 * and the other text in the second. A DeviceViewHolder kept as the row's tag holds both views, so
 * a recycled row skips findViewById. getItem returns null, so entries are read from wifis by
 * position, as DeviceItemClickListener2 does.
 */
package com.talveno.client.kivos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class DeviceResultAdapter extends BaseAdapter {

	final WifisActivity_search_by_dev activity;
	DeviceResultAdapter(WifisActivity_search_by_dev act) {
		activity = act;
	}

	@Override
	public int getCount() {
		return activity.wifis.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DeviceViewHolder holder;
		if (convertView == null) {
			// Inflated with the application context and no parent; the holder is created once per
			// new row.
			convertView = View.inflate(activity.getApplicationContext(), R.layout.wifi_item, null);

			holder = new DeviceViewHolder();
			holder.ssidView = (TextView) convertView.findViewById(R.id.text_ssid);
			holder.otherView = (TextView) convertView.findViewById(R.id.text_other);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		final DeviceResult deviceResult = activity.wifis.get(position);
		holder.ssidView.setText(deviceResult.ssid);
		holder.otherView.setText(deviceResult.other);
		return convertView;
	}

}
