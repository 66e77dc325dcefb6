/*
 * Feeds SearchDevicesActivity's deviceIds list to a list view, one searched_dev_item row per id
 * showing the id text. Count, items and row text are read from deviceIds on every call, so the
 * view only reflects changes to that list once the adapter is notified.
 */
package com.talveno.client.kivos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class DeviceListAdapter2 extends BaseAdapter {

	final SearchDevicesActivity activity;
	
	DeviceListAdapter2(SearchDevicesActivity act) {
		activity = act;
	}

	final String[] sampleIds = {
			"RJSS-sfsdfsf-GPHZL",
			"RJSS-afdasf-GPHZL",
			"RJSS-adfd-GPHZL",
			"2013-10-24 19:04:57",
			"2013-10-14 7:02:06",
			"2013-10-24 10:03:57",
			"2013-10-24 19:04:57",
			"2013-10-14 7:02:06",
			"2013-10-24 10:03:57"
	};
	
 	@Override
	public int getCount() {
 		return activity.deviceIds.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.deviceIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is reset; a new row is inflated without being
		// attached to the parent.
		if(convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.searched_dev_item, null, false);
		}
		TextView devIdText = (TextView) convertView.findViewById(R.id.devId_in_list);
		devIdText.setText(activity.deviceIds.get(position));
		return convertView;
	}

}
