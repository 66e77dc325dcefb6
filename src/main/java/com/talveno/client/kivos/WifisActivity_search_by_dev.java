/*
 * Shows the Wi-Fi networks reported by a camera rather than by the phone. onCreate resolves the
 * camera from the "position_of_data" extra and, if it has a valid handle, registers for device
 * data and asks for its Wi-Fi list. The three callbacks post negative lengths to the handler as
 * message 222. OnCallbackIOData posts each header-bearing packet on the camera's channel as a
 * message keyed by IO control type. parseWifiInfo decodes one network record into a DeviceResult.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;
import com.p2p.SEARCH_RESP;

import java.util.ArrayList;
import java.util.Map;

public class WifisActivity_search_by_dev extends Activity implements
		View.OnClickListener, IDataFromCam {
	
	private View backButton;

	private TextView titleView;

	private View rightButton;

	private ListView wifiList;

	private CameraManager deviceStore;

	private DCamAPI camApi;

	Dialog progressDialog;

	private st_IODataInfo packetParser = new st_IODataInfo();

	private int deviceHandle = -1;

	private int position = -1;

	private String devId = null;

	protected int channelId = -1;

	ArrayList<DeviceResult> wifis = new ArrayList<DeviceResult>();

	private Handler handler = new SearchDeviceHandler(this);

	BaseAdapter wifiAdapter = new DeviceResultAdapter(this);

	private AdapterView.OnItemClickListener itemClickListener = new DeviceItemClickListener2(
			this);

	/**
	 * Reads a fixed 101-byte record: shorter or null input is zero-padded first, and bytes past
	 * 100 are ignored. The layout is 18 bytes at offset 12 into other, 64 bytes at 30 into the
	 * SSID, a 4-byte int at 96 into channel, and byte 100 into capabilities.
	 */
	final DeviceResult parseWifiInfo(byte[] data) {
		if (data == null || data.length < 101) {
			byte[] padded = new byte[101];
			if (data != null) {
				System.arraycopy(data, 0, padded, 0, data.length);
			}
			data = padded;
		}
		DeviceResult result = new DeviceResult();
		byte[] otherBytes = new byte[18];
		byte[] ssidBytes = new byte[64];
		System.arraycopy(data, 12, otherBytes, 0, 18);
		result.other = SEARCH_RESP.bytesToString(otherBytes);
		System.arraycopy(data, 30, ssidBytes, 0, 64);
		String ssid = SEARCH_RESP.bytesToString(ssidBytes);
		// An SSID wrapped in double quotes has them stripped; any other SSID is kept as is.
		if ((ssid.startsWith("\"")) && (ssid.endsWith("\"")))
			result.ssid = ssid.subSequence(1, -1 + ssid.length())
					.toString();
		else
			result.ssid = ssid;

		byte[] channelBytes = new byte[4];
		System.arraycopy(data, 96, channelBytes, 0, 4);
		result.channel = ByteUtils.readInt(channelBytes, 0);
		// Masked so the byte is read unsigned, so a stored -1 gives 255.
		result.capabilities = (0xFF & data[100]);

		return result;
	}

	private void showProgress() {
		progressDialog = ProgressDialog.show(
				WifisActivity_search_by_dev.this,
				getString(R.string.please_wait),
				getString(R.string.searching_wifi), true, true);
	}

	public int OnCallbackAVData(int nCodecID, byte[] data, int length, int serial) {
		// Non-negative lengths are ignored. A negative one is posted as message 222 with the
		// length in arg1 and the serial in arg2.
		if (length >= 0) {
			return 0;
		}else{
			Message m = handler.obtainMessage(222);
			m.arg1 = length;
			m.arg2 = serial;
			m.sendToTarget();
		}
		return -1;
	}

	public int OnCallbackIOData(byte[] data, int dataLength, int channelId) {
		// Errors are reported before the channel check, so a negative length from any channel
		// reaches the handler.
		if (dataLength < 0) {
			Message m = handler.obtainMessage(222);
			m.arg1 = dataLength;
			m.arg2 = channelId;
			m.sendToTarget();
			return -1; 
		}
		
		if (this.channelId != channelId) {
			return -1;
		}

		// Too short to hold the 16-byte header, so this returns 1 and posts nothing.
		if (dataLength < 16) {// head匹配
			return 1;
		} else {
			packetParser.setData(data, 0);
		}

		int len = dataLength - 16;
		byte[] payload = null;

		// Unlike in UnlockPasswordActivity, a header-only packet is still posted, with obj left
		// null; dataLength 16 gives len 0.
		if (len > 0) {
			payload = new byte[len];

			System.arraycopy(data, 16, payload, 0, len);
		}

		Message msg = handler.obtainMessage(packetParser.getIOCtrlType());
		msg.obj = payload;
		msg.sendToTarget();
		return 0;
	}

	public int OnCallbackVData(byte format, byte[] data,
			int length, int channelId) {
		if (length >= 0) {
			return 0;
		}else{
			Message m = handler.obtainMessage(222);
			m.arg1 = length;
			m.arg2 = channelId;
			m.sendToTarget();
		}
		return -1;
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			Intent dataIntent = new Intent();
			setResult(RESULT_CANCELED, dataIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_search);
		backButton = findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		rightButton = findViewById(R.id.btn2);
		backButton.setOnClickListener(this);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		rightButton.setVisibility(View.INVISIBLE);
		titleView.setText(R.string.select_a_wifi);
		deviceStore = CameraManager.getInstance(getApplicationContext());
		camApi = deviceStore.getApi();

		int p = this.getIntent().getIntExtra("position_of_data", -1);

		if (p != -1) {
			position = p;
			Map camera = deviceStore.getCamera(p);
			devId = (String) camera.get("dev_id");
			int handle = deviceStore.getHandle(devId);

			if (handle >= 0) {
				deviceHandle = handle;
				// channelId is set only when there is a valid handle, so without one it stays -1
				// and no Wi-Fi list is requested.
				channelId = deviceStore.getChannel(devId);
				camApi.TALVENO_LibSethandle(deviceHandle);
			}
		}

		if (deviceHandle >= 0) {
			camApi.regIDataListener(this);
			// The listener is registered before the request so the reply can be delivered.
			camApi.TALVENO_LiBListWifi(deviceHandle);
		}

		wifiList = (ListView) findViewById(R.id.wifis_list);
		wifiList.setAdapter(wifiAdapter);
		wifiList.setOnItemClickListener(itemClickListener);
		// The progress dialog appears even when no request was sent.
		showProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		camApi.unregIDataListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is also set before the list request in onCreate; replies that arrive while
		// paused are lost.
		camApi.regIDataListener(this);
	}
}
