/*
 * Lets the user adjust a connected camera's brightness and contrast with two seek bars and send
 * the new values to the device. onCreate finds the camera through the "position_of_data" extra and
 * gets its open handle and channel from CameraManager. It registers this activity as the DCamAPI
 * data listener and, when a handle exists, asks the device for its current parameters. The three
 * data callbacks do no UI work themselves; they hand everything to the handler as messages. Save
 * compares the bar values with the stored originals and contacts the device only when one of them
 * differs.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Arrays;
import java.util.Map;

public class ChangeDeviceParaActivity extends Activity implements IDataFromCam,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private CameraManager cameraManager = null; 
	private DCamAPI dcamApi = null;

	/**
	 * Index into CameraManager's camera list, taken from the intent; stays -1 when no extra was
	 * passed.
	 */
	private int dataPosition = -1;
	private TextView backButton = null;
	private TextView titleView = null;
	TextView saveButton = null;
	boolean resumed = false; // 是否处于前台显示状态
	TextView connectHint = null;
	SeekBar brightnessBar = null;
	SeekBar contrastBar = null;
	TextView brightnessText = null;
	TextView contrastText = null;

	/**
	 * Both start at 0x1e, which is 30, the same as the originals, so pressing save before moving a
	 * bar takes the unchanged branch.
	 */
	int brightness = 0x1e; // 亮度
	int contrast = 0x1e; // 对比度
	/**
	 * Baselines for the save comparison; this class only reads them.
	 */
	int originalBrightness = 30;
	int originalContrast = 30;

	/**
	 * Open device handle; -1 means offline and blocks both the parameter query and the save send.
	 */
	int deviceHandle = -1;
	private String devId = null;
	/**
	 * IO packets whose serial differs from this channel are dropped before parsing.
	 */
	protected int channel = -1;
	Handler handler = new ChangeDeviceParaHandler(this);
	/**
	 * One parser is reused for every IO packet, so its state reflects only the latest header.
	 */
	private st_IODataInfo packetParser = new st_IODataInfo(); // 用于解析

	@Override
	public int OnCallbackAVData(int nCodecID, byte[] data, int length, int serial) {
		int returnValue = 0;

		// A negative length is forwarded as message 222 with the length in arg1 and the serial in
		// arg2, and the callback returns -1; any other length is ignored and returns 0.
		if (length < 0) {
			Message msg = handler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = serial;
			msg.sendToTarget();
			returnValue = -1;
		}

		return returnValue;
	}

	@Override
	public int OnCallbackIOData(byte[] data, int length, int serial) {
		byte[] payload = null;
		// 参数判断
		if (length < 0) {
			// Same error path as the other callbacks: message 222 carries the length and serial.
			Message msg = handler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = serial;
			msg.sendToTarget();
			return -1;
		}

		// 判断通道号是否一致
		if (channel != serial) {
			return -1;
		}

		// Anything shorter than the 16-byte header returns 1 and posts nothing.
		if (length < 16) {
			return 1;
		}

		// 数据解析
		packetParser.setData(data, 0);

		// 判断实际内容数据大小
		int contentLen = length - 16;
		// Example: length 24 gives contentLen 8 and copies data[16..23]. Length exactly 16 leaves
		// payload null but the message is still posted, so handlers must accept a null obj.
		if (contentLen > 0) {
			payload = new byte[contentLen];
			System.arraycopy(data, 16, payload, 0, contentLen);
		}

		// 定义消息对象（从数据包中取出两类数据：类型和内容）
		Message msg = handler.obtainMessage(packetParser.getIOCtrlType());
		msg.obj = payload;
		msg.sendToTarget();

		return 0;
	}

	@Override
	public int OnCallbackVData(byte format, byte[] data, int length, int serialnum) {
		int returnValue = 0;

		if (length < 0) {
			Message msg = handler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = serialnum;
			msg.sendToTarget();
			returnValue = -1;
		}

		return returnValue;
	}

	@Override
	public void onClick(View v) {

		if (backButton == v) {
			finish();
		}

		else if (saveButton == v) {
			// If neither bar moved away from its original, the success toast appears without
			// contacting the device.
			if (brightness == originalBrightness
					&& contrast == originalContrast) {
				Toast.makeText(ChangeDeviceParaActivity.this, R.string.save_ok,
						Toast.LENGTH_SHORT).show();

			} else {

				// With no handle, nothing is sent and no toast is shown.
				if (deviceHandle >= 0) {
					byte[] contents = new byte[16];
					Arrays.fill(contents, (byte) 0);
					// The selector is 18 + 6 = 24, the same one the read request in onCreate uses;
					// only bytes 0, 6 and 7 are passed on.
					contents[0] = 18 + 6;
					// Example: contrast 50 gives 50*255/100 = 127, because integer division drops
					// the .5. A value of 100 gives 255, which the byte cast stores as -1 with the
					// same bit pattern.
					contents[6] = (byte) ((contrast * 255) / 100);// 将0-100移至0-255之间
					contents[7] = (byte) ((brightness * 255) / 100);// 将0-100移至0-255之间
					dcamApi.TALVENO_LiBSetDevParameter(deviceHandle, contents[0],
							(byte) 0, (byte) 0, (byte) 00, contents[6],
							contents[7]);

					// The toast only reports that the request went out; any reply arrives through
					// OnCallbackIOData.
					Toast.makeText(ChangeDeviceParaActivity.this,
							R.string.sending_data, Toast.LENGTH_SHORT).show();
				}

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_device_parameter);

		cameraManager = CameraManager.getInstance(getApplicationContext());
		dcamApi = cameraManager.getApi();
		dcamApi.regIDataListener(this);// 注册接口

		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		saveButton = (TextView) findViewById(R.id.btn2);

		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);

		saveButton.setBackgroundResource(R.drawable.button_ok_selector);
		saveButton.setOnClickListener(this);

		titleView.setTypeface(cameraManager.getFont());
		titleView.setText("---");

		connectHint = (TextView) findViewById(R.id.connect_hint);
		brightnessBar = (SeekBar) findViewById(R.id.bar_brightness);
		brightnessBar.setOnSeekBarChangeListener(this);
		contrastBar = (SeekBar) findViewById(R.id.bar_contrast);
		contrastBar.setOnSeekBarChangeListener(this);
		brightnessText = (TextView) findViewById(R.id.brightness_text);
		contrastText = (TextView) findViewById(R.id.contrast_text);

		// Without the extra, devId stays null and deviceHandle stays -1. The title stays "---" and
		// save sends nothing.
		int p = getIntent().getIntExtra("position_of_data", -1);
		if (p != -1) {
			dataPosition = p;
			Map<String, Object> data = cameraManager.getCamera(p);
			devId = (String) data.get("dev_id");
			String camName = (String) data.get("cam_name");
			// 获取打开的句柄
			int mHandle = cameraManager.getHandle(devId);
			if (mHandle >= 0) { // 句柄>=0，说明设备是连接状态
				deviceHandle = mHandle;
				dcamApi.TALVENO_LibSethandle(mHandle);// 设置句柄
				channel = cameraManager.getChannel(devId);// 根据设备ID获取通道号
				String headText = String.format(
						getString(R.string.change_s_parameter), camName);
				titleView.setText(headText.toUpperCase());
				saveButton.setEnabled(true);
				connectHint.setTextColor(Color.GREEN);
				connectHint.setText(R.string.connected_hint);
			} else { // 句柄<0，说明设备是下线状态
				saveButton.setEnabled(false);
				String headText = String.format(
						getString(R.string.change_s_parameter), camName);
				titleView.setText(headText.toUpperCase());
				connectHint.setTextColor(Color.RED);
				connectHint.setText(R.string.disconnected_hint);
			}
		}

		// 请求设备当前的参数
		if (deviceHandle >= 0) {
			// Only contents[0], the selector 24, is passed on; the other bytes are unused.
			byte[] contents = new byte[8];
			Arrays.fill(contents, (byte) 0);
			contents[0] = 18 + 6;
			dcamApi.TALVENO_LiBGetDevParameter(deviceHandle, contents[0]);
		}

	}

	@Override
	protected void onDestroy() {
		// The listener is removed before super.onDestroy, so no further callbacks target this
		// finishing activity.
		dcamApi.unregIDataListener(this);// 注销接口
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// fromUser is ignored, so a setProgress call from code also overwrites brightness or
		// contrast and its label.
		if (brightnessBar == seekBar) {
			brightness = progress;
			brightnessText.setText(getString(R.string.cur_val) + " "
					+ brightness);
		} else if (contrastBar == seekBar) {
			contrast = progress;
			contrastText.setText(getString(R.string.cur_val) + " " + contrast);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (brightnessBar == seekBar) {

		} else if (contrastBar == seekBar) {

		}
	}

}
