/*
 * Shows a list of devices found by a search and returns the chosen one's id to the caller.
 * onCreate sets up the header, starts DeviceSearchTask on a new thread and then shows a progress
 * dialog that the user cannot close. The add-all button starts hidden and, when clicked, runs
 * AddDevicesTask on another thread. A tapped row either shows a toast or finishes with RESULT_OK
 * and the id under "dev_id".
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.DCamAPI;

import java.util.ArrayList;

public class SearchDevicesActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView backButton;
	private TextView titleView;
	private TextView addAllButton;

	CameraManager deviceStore;
	DCamAPI camApi;
	ListView deviceList;
	ArrayList<String> devices = new ArrayList<String>();
	ArrayList<String> deviceIds = new ArrayList<String>();
	DeviceListAdapter2 adapter;
	Dialog progressDialog;

	Handler handler = new SearchDevicesHandler(this);

	private void showProgress() {
		progressDialog = ProgressDialog.show(SearchDevicesActivity.this, getString(R.string.please_wait), getString(R.string.searching), true, true);
		// Both cancel paths are turned off, so the dialog stays up until code dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	private void startSearch() {
		new Thread(new DeviceSearchTask(this)).start();
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		} else if (addAllButton == v) {
			// Each click starts a separate thread, and nothing here stops two from running at
			// once.
			new Thread(new AddDevicesTask(this)).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_device);
		deviceStore = CameraManager.getInstance(getApplicationContext());
		camApi = deviceStore.getApi();
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		addAllButton = (TextView) findViewById(R.id.btn2);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);
		addAllButton.setBackgroundResource(R.drawable.button_addall_selector);
		addAllButton.setOnClickListener(this);
		addAllButton.setVisibility(View.GONE);
		titleView.setTypeface(deviceStore.getFont());
		titleView.setText(R.string.devices_searched);
		deviceList = (ListView) findViewById(R.id.searched_devs);
		deviceList.setOnItemClickListener(SearchDevicesActivity.this);

		startSearch();
		showProgress();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes deviceIds directly, so that list must stay in the same order as the
		// rows shown. An id ending in the localized "added" string marks a device already added,
		// and tapping it only shows a toast.
		String devId = deviceIds.get(position);
		if (devId.endsWith(getString(R.string.added))) {
			Toast.makeText(this, R.string.have_added, Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra("dev_id", devId);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
