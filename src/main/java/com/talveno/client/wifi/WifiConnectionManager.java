/*
 * A single shared instance, built from the application context, answers connection-state queries.
 * Between startMonitor and stopMonitor it receives connectivity broadcasts and passes the new
 * state and network type to each callback. The copy-on-write list lets callbacks be added or
 * removed while a broadcast is being delivered. stopMonitor unregisters, so it must follow a
 * startMonitor on the same context.
 */
package com.talveno.client.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone's network while a screen monitors it and tells every registered callback
 * when it changes.
 */
public class WifiConnectionManager extends BroadcastReceiver {

	private static WifiConnectionManager instance;

	private final Context context;
	private final List<WifiCallback> callbacks = new CopyOnWriteArrayList<WifiCallback>();

	public static synchronized WifiConnectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new WifiConnectionManager(context.getApplicationContext());
		}
		return instance;
	}

	private WifiConnectionManager(Context context) {
		this.context = context;
	}

	/**
	 * 1 when Wi-Fi is connected, 2 when another network is, 0 when none is.
	 */
	public int getConnectionState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public void addCallback(WifiCallback callback) {
		// Duplicates are skipped, so a callback added twice is still told only once per change.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(WifiCallback callback) {
		callbacks.remove(callback);
	}

	public void startMonitor(Context context) {
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void stopMonitor(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The sticky broadcast delivered on registering is the current state, not a change.
		if (isInitialStickyBroadcast()) {
			return;
		}
		// type is read from the active network and is -1 when there is none. A connected Wi-Fi
		// gives state 1 and TYPE_WIFI, while a network that is present but not connected gives
		// state 0 with its own type.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		int state = getConnectionState();
		int type = (info != null) ? info.getType() : -1;
		for (WifiCallback callback : callbacks) {
			callback.onWifiStatusChanged(state, type);
		}
	}
}
