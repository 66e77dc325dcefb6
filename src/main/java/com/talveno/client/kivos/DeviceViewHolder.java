/*
 * Caches the two text views of a wifi_item row for DeviceResultAdapter, stored as the row's tag.
 */
package com.talveno.client.kivos;

import android.widget.TextView;

class DeviceViewHolder {
	TextView ssidView;
	TextView otherView;
}
