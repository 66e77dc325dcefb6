/*
 * Shows whether one saved camera is connected and, if it is, asks the device for its system
 * version and a second info block through DCamAPI. The camera is picked by the "position_of_data"
 * extra. The activity registers itself as a data listener in onCreate and unregisters in
 * onDestroy. Replies reach OnCallbackIOData, which strips a 16-byte command header and posts the
 * rest to AboutDeviceHandler, with the IO control type as the message code. A negative length from
 * any callback is posted as message 222.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Map;

public class AboutDeviceActivity extends Activity implements OnClickListener,IDataFromCam{

	private TextView backButton = null;
	private TextView titleView = null;
	private CameraManager cameraManager;
	private DCamAPI                 camApi;

	private TextView connectHintView = null;
	TextView networkModeView = null;
	TextView ssidView = null;
	TextView firmwareVersionView = null;
	
	/**
	 * One parser instance is reused for every IO callback; each frame overwrites the data it
	 * holds.
	 */
	private st_IODataInfo             parser = new st_IODataInfo();
	
	protected int                   handle = -1;
	private int                     position = -1;
	private String                  deviceId = null;
	
	/**
	 * Stays -1 unless the camera is connected; OnCallbackIOData drops frames whose channel differs
	 * from this value.
	 */
	protected int                   ioChannel = -1;
	boolean resumed = false;
	
	/**
	 * The handler is created during field initialisation on the main thread, so messages posted
	 * from the callbacks are handled there.
	 */
	Handler handler = new AboutDeviceHandler(this);

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_device);
		
		// 初始化 摄像头管理器
		cameraManager = CameraManager.getInstance(getApplicationContext());
		
		// 获取api
		camApi = cameraManager.getApi();
		
		// 注册回调机制
		camApi.regIDataListener(this);
		
		findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);

		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setTypeface(cameraManager.getFont());
		titleView.setText("---");
		backButton.setOnClickListener(this);

		connectHintView = (TextView) findViewById(R.id.connect_hint);
		firmwareVersionView = (TextView) findViewById(R.id.fmver);
		networkModeView = (TextView) findViewById(R.id.network_mode);
		ssidView = (TextView) findViewById(R.id.ssid);
		
		// 获取摄像头位置
		Intent intent = getIntent();
		// -1 means no position was passed; the title then stays "---" and no request is sent.
		int pos = intent.getIntExtra("position_of_data", -1);
		
		if (pos != -1) {
			position = pos;
			Map<String, Object> map = cameraManager.getCamera(pos);
			deviceId = (String) map.get("dev_id");// 获得摄像头设备id
			String cam_name = (String) map.get("cam_name");// 获得摄像头名字
			titleView.setText(getString(R.string.about) + " " + cam_name);
			// 获得handle,channel
			int handle = cameraManager.getHandle(deviceId);
			// 如果连接上了
			if (handle >= 0) {
				// A handle of 0 or more from the manager counts as connected.
				connectHintView.setTextColor(Color.GREEN);
				connectHintView.setText(R.string.connected_hint);
				// The local handle shadows the field and is copied into it only on this branch.
				this.handle = handle;
				ioChannel = cameraManager.getChannel(deviceId);
				
				// The handle is set before the two requests that follow; their replies come back
				// through OnCallbackIOData.
				camApi.TALVENO_LibSethandle(handle);
				camApi.TALVENO_LiBGetSysVer(handle); // 获取版本信息
				camApi.TALVENO_LiBGetEtc2(handle);
				
			} else {
				connectHintView.setTextColor(Color.RED);
				connectHintView.setText(R.string.disconnected_hint);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 取消注册
		camApi.unregIDataListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public int OnCallbackAVData(int nCodecID, byte[] data, int len, int serial) {
		// A negative length is treated as an error code: it is passed in arg1 under message 222,
		// with the serial in arg2.
		if (len < 0) {
			Message msg = handler.obtainMessage(222);
			msg.arg1 = len;
			msg.arg2 = serial;
			msg.sendToTarget();
			return -1;
		}

		return 0;
	}

	@Override
	public int OnCallbackVData(byte format, byte[] data, int len, int serialnum) {
		// Uses the same error path as OnCallbackAVData and puts the serial number in arg2.
		if (len < 0) {
			Message msg = handler.obtainMessage(222);
			msg.arg1 = len;
			msg.arg2 = serialnum;
			msg.sendToTarget();
			return -1;
		}

		return 0;
	}

	@Override
	public int OnCallbackIOData(byte[] data, int len, int channel) {
		if (len < 0) {
			Message msg = handler.obtainMessage(222);
			msg.arg1 = len;
			msg.arg2 = channel;
			msg.sendToTarget();
			return -1;
		}
		else {
			// A frame from another channel is rejected with -1 and posts nothing.
			if (ioChannel != channel) {
				return -1;
			}

			// 前16字节为命令头
			if (len < 16) {
				// A frame too short for the header returns 1 without a message; for example, len
				// 10 gives 1.
				return 1;
			}

			parser.setData(data, 0);
			byte[] payload = null;
			// For example, len 24 gives sub_len 8, so bytes 16 to 23 are copied; len 16 leaves
			// payload null.
			int sub_len = len - 16;
			if (sub_len > 0) {
				payload = new byte[sub_len];
				System.arraycopy(data, 16, payload, 0, payload.length);
			}

			int frame_type = parser.getIOCtrlType();
			// The message code is the IO control type parsed from the header, and obj is the
			// payload, which may be null.
			Message msg = handler.obtainMessage(frame_type);
			msg.obj = payload;
			msg.sendToTarget();
			return 0;
		}
	}
}
