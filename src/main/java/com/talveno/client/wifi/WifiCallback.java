package com.talveno.client.wifi;

/**
 * Told by WifiConnectionManager when the phone's network changes.
 */
public interface WifiCallback {

	/**
	 * state is WifiConnectionManager.getConnectionState(); type is the ConnectivityManager type of
	 * the active network, or -1 when there is none.
	 */
	void onWifiStatusChanged(int state, int type);
}
