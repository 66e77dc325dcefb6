/*
 * Lists the Wi-Fi networks the phone can see so the user can pick one, or leave with
 * RESULT_CANCELED via back. While the activity is resumed, scanReceiver listens for scan-results
 * broadcasts and a scan is started; onPause removes the receiver. getSecurityType turns a
 * ScanResult's capabilities text into a numeric code.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.DCamAPI;

import java.util.List;

public class WifisActivity extends Activity implements View.OnClickListener {
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts arrive only while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver scanReceiver = new WifiScanReceiver(this);

	WifiManager wifiManager;

	List<ScanResult> scanResults;


	BaseAdapter wifiAdapter = new WifiListAdapter(this);

	private TextView backButton;

	private TextView titleView;

	private TextView rightButton;

	private ListView wifiList;

	private CameraManager deviceStore;

	private DCamAPI camApi;

	private AdapterView.OnItemClickListener itemClickListener = new WifiItemClickListener(
			this);

	Dialog progressDialog;

	/**
	 * WPA2 is tested before WPA because "WPA2" also contains "WPA", and CCMP is tested before
	 * TKIP. For example, "[WPA2-PSK-CCMP][ESS]" gives 10 and "[WPA-TKIP]" gives 4. A WPA or WPA2
	 * entry with neither cipher stays -1. Without WPA the result is 1, or 2 when WEP appears.
	 */
	final int getSecurityType(ScanResult result) {
		String capabilities = result.capabilities;
		int securityType = -1;
		if (capabilities.contains("WPA2")) {
			if (capabilities.contains("PSK")) {
				if (capabilities.contains("CCMP"))
					securityType = 10;
				else if (capabilities.contains("TKIP"))
					securityType = 11;
			} else if (capabilities.contains("CCMP"))
				securityType = 7;
			else if (capabilities.contains("TKIP"))
				securityType = 6;
		} else if (capabilities.contains("WPA")) {
			if (capabilities.contains("PSK")) {
				if (capabilities.contains("CCMP"))
					securityType = 8;
				else if (capabilities.contains("TKIP"))
					securityType = 9;
			} else if (capabilities.contains("CCMP"))
				securityType = 5;
			else if (capabilities.contains("TKIP")) {
				securityType = 4;
			}
		} else {
			securityType = 1;
			if (capabilities.contains("WEP")) {
				securityType = 2;
			}
		}
		return securityType;
	}

	private void showProgress() {
		// Unlike the device-search screen, this dialog remains cancelable by the user.
		progressDialog = ProgressDialog.show(WifisActivity.this, getString(R.string.please_wait), getString(R.string.searching_wifi), true, true);
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			Intent dataIntent = new Intent();
			// The result intent carries no extras.
			setResult(RESULT_CANCELED, dataIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_search);
		deviceStore = CameraManager.getInstance(getApplicationContext());
		camApi = deviceStore.getApi();
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		rightButton = (TextView) findViewById(R.id.btn2);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);
		rightButton.setVisibility(View.INVISIBLE);
		titleView.setTypeface(deviceStore.getFont());
		titleView.setText(R.string.select_a_wifi);

		wifiList = (ListView) findViewById(R.id.wifis_list);
		wifiList.setAdapter(wifiAdapter);
		wifiList.setOnItemClickListener(itemClickListener);
		// Fetched here because onResume, which runs after onCreate, needs it to start the scan.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		showProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(scanReceiver);

	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(scanReceiver, filter);

		// A scan starts on every resume, and its results come back as a broadcast to scanReceiver.
		wifiManager.startScan();
	}
}
