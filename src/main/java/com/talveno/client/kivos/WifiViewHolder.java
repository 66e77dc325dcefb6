package com.talveno.client.kivos;

import android.widget.TextView;

/**
 * Caches the two text views of one wifi_item row.
 */
class WifiViewHolder {
	TextView ssidView;
	TextView otherView;
}
