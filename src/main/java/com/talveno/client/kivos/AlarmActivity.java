/*
 * A screen for viewing and setting one camera's arming state. onCreate registers the activity as a
 * data listener, builds the views, selects off by default, and resolves the device id, IO channel
 * and handle from the "position_of_data" extra. It then asks the device for its current alarm
 * state. IO frames on the matching channel that carry a payload are posted to AlarmHandler. The
 * message code is the IO control type and obj is the payload. Save sends alarmState only when a
 * valid handle was found at creation.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Arrays;
import java.util.Map;

public class AlarmActivity extends Activity implements OnClickListener, IDataFromCam{

	private CameraManager  cameraManager;
	private DCamAPI        camApi;

	/**
	 * Stays -1 unless the camera had a handle of 0 or more when the screen was created.
	 */
	protected int          handle = -1;
	protected int          ioChannel = -1;
	private int            position = -1;
	private String         devId = null;
	
	private st_IODataInfo    parser = new st_IODataInfo();
	private Button backButton = null;
	private Button saveButton = null;
	private TextView titleView = null;
	private RadioGroup radioGroup = null; // 布防RadioGroup
	RadioButton onRadio = null; // 布防开
	RadioButton offRadio = null; // 布防关
	
	// 0: off; 1: on
	int alarmState = 0;
	
	Handler handler = new AlarmHandler(this);

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn1);
		saveButton = (Button) findViewById(R.id.btn2);
		titleView = (TextView) findViewById(R.id.title);

		titleView.setTypeface(cameraManager.getFont());
		titleView.setText(R.string.alarm_set);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		// The "on" button is bound to the female id and the "off" button to the male id.
		onRadio = (RadioButton) findViewById(R.id.female);
		offRadio = (RadioButton) findViewById(R.id.male);
		
		// Three leading spaces pad each label away from its radio circle.
		onRadio.setText("   " + getResources().getString(R.string.on));
		offRadio.setText("   " + getResources().getString(R.string.off));
		
		radioGroup.setOnCheckedChangeListener(new AlarmGenderListener(this));
	}
		
    /**
     * The 8-byte buffer is filled in but never sent: only the handle goes to TALVENO_LiBGetAlarm,
     * and alarmCommand has no effect on the request.
     */
    private void queryAlarm(byte alarmCommand) { // 下发布防查询
        byte[] alarm = new byte[8];
		Arrays.fill(alarm, (byte)0);
		alarm[0] = alarmCommand;
		// handle is still -1 here if the device is not connected; then nothing is asked.
		if (handle >= 0) {
			camApi.TALVENO_LiBGetAlarm(handle);
		}
	}
	
	private void setAlarm(byte alarmCommand) { // 下发布防设置
		byte[] alarm = new byte[8];
		Arrays.fill(alarm, (byte)0);
		alarm[0] = alarmCommand;
		// There is no handle check here; onClick calls this only after checking that handle is 0
		// or more.
		camApi.TALVENO_LiBSetAlarm(handle, alarmCommand);
	}
	
	
	@Override
	public int OnCallbackAVData(int nCodecID, byte[] data, int len,
			int serial) {
	
		// Audio/video and video data are ignored on this screen.
		return 0;
	}

	@Override
	public int OnCallbackIOData(byte[] data, int len, int channel) {
		// The length is checked before the channel, so a short frame returns 1 even on another
		// channel; a negative length also lands here, and no message is posted.
		if (len < 16) {
			return 1;
		}

		if (ioChannel != channel) {
			return -1;
		}

		parser.setData(data, 0);
		byte [] buffer = null;
		
		// 前16字节为命令头
		int sub_len = len - 16;
		// data[16] is read only when a payload follows the header.
		int alarmCommand = sub_len > 0 ? data[16] & 0xff : -1;
		// A frame that is only a header (len 16) posts nothing; len 20 posts a 4-byte buffer.
		if (sub_len > 0) {
			buffer = new byte[sub_len];
			System.arraycopy(data, 16, buffer, 0, buffer.length);
			
			int frame_type = parser.getIOCtrlType();
			Message msg = handler.obtainMessage(frame_type);
			msg.obj = buffer;
			msg.sendToTarget();
		}

		return 0;
	}

	@Override
	public int OnCallbackVData(byte format, byte[] data, int len, int serialnum) {
		
		return 0;
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}else if(v == saveButton){
			if (handle >= 0) {
				// 下发布防设置消息
				setAlarm((byte) alarmState);
				Toast.makeText(getApplicationContext(), R.string.mm_setting, Toast.LENGTH_SHORT).show();
			}else{
				Toast toast = Toast.makeText(this, R.string.disconnected_hint, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_layout);
		this.cameraManager = CameraManager.getInstance(getApplicationContext());
		camApi = cameraManager.getApi();
		camApi.regIDataListener(this);
		
		// 初始化控件
		initViews();
		
		// Off is shown until a reply from the device changes it.
		offRadio.setChecked(true);
		
		// 获得上一个页面的摄像头位置
		Intent mIntent = getIntent();
		int pos = mIntent.getIntExtra("position_of_data", -1);
		if (pos != -1) {
			position = pos;
			Map<String, Object> map = cameraManager.getCamera(pos);
			devId = (String) map.get("dev_id");
			// The channel is read even when the camera is not connected; the handle is stored only
			// when it is valid.
			ioChannel = cameraManager.getChannel(devId);
			int handle = cameraManager.getHandle(devId);
			if (handle >= 0) {
				this.handle = handle;
				camApi.TALVENO_LibSethandle(handle);
			}
		}
		//查询报警
		queryAlarm((byte)0x01);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops callbacks from reaching this activity after it is destroyed.
		camApi.unregIDataListener(this);
		super.onDestroy();
	}
}
