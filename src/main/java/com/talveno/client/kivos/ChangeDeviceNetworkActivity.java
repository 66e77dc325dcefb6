/*
 * Sets a camera's Wi-Fi mode: station, which joins a network with a given SSID, password and
 * encryption type, or access point. Two layouts hold parallel widgets, with index 0 for station
 * and index 1 for AP, and the slip-button callback switches between them and records wifiMode.
 * onCreate finds the device handle. When there is one, it enables Save and asks the camera for its
 * current settings with TALVENO_LiBGetEtc2; when there is none, it disables the controls. The
 * encryption type comes back from WifisActivity_search_by_dev through onActivityResult. Save sends
 * TALVENO_LiBSetWifi and marks sending, and IO frames are posted to messageHandler like the other
 * device screens.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Arrays;
import java.util.Map;

/**
 * 更改设备工作网络和所处网络
 *
 */
public class ChangeDeviceNetworkActivity extends Activity implements View.OnClickListener, 
IDataFromCam, SlipStateListener{
	/**
	 * Display names indexed by encType; index 0 is blank. Example: encType 7 shows "WPA2_AES".
	 */
	static final String[] encTypeNames = {
		"  ",
		"NONE",
		"WEP_NO_PWD",
		"WEP_WITH_PWD",
		"WPA_TKIP",
		"WPA_AES",
		"WPA2_TKIP",
		"WPA2_AES",
		"WPA_PSK_AES",
		"WPA_PSK_TKIP",
		"WPA2_PSK_AES",
		"WPA2_PSK_TKIP",
	};
	private st_IODataInfo packetParser = new st_IODataInfo();
	private CameraManager dataManager;
	private DCamAPI camApi;
	View wifiModeLayout, apModeLayout;
	TextView connectHint;
	int camHandle = -1;
	private TextView backButton;
	private TextView titleView;
	TextView saveButton;
	TextView encTypeView;
	View setEncTypeButton;
	private int position = -1;
	private String devId = null;
	/**
	 * Index 0 holds the station-mode widgets and index 1 the AP-mode widgets, found under their
	 * own layouts.
	 */
	SlipButton switchButtons[] = new SlipButton[2];
	EditText ssidEdits[] = new EditText[2];
	EditText pwdEdits[] = new EditText[2];
	/**
	 * Written into byte 128 of the request buffer.
	 */
	int encType = 0;
	/**
	 * Set after a request is sent, and blocks a second send while true.
	 */
	boolean sending = false;
	boolean reserved;
	Handler messageHandler = new ChangeDeviceNetworkHandler(this);
	protected int channel = -1;
	/**
	 * Stays -1 until a switch sets it; Save does nothing unless it is 0 or 1.
	 */
	int wifiMode = -1;
	Dialog progressDialog;



	/**
	 * Indeterminate and cancelable, so the user can dismiss it.
	 */
	private void showProgressDialog()
	{
		progressDialog = ProgressDialog.show(this, getString(R.string.mm_setting), getString(R.string.please_wait), true, true);
	}


	/**
	 * The same view ids are looked up inside each layout, so each lookup gets that layout's own
	 * widget.
	 */
	private void initViews()
	{
		connectHint = (TextView)findViewById(R.id.connect_hint);
		wifiModeLayout = findViewById(R.id.wifi_mode_layout);

		apModeLayout = findViewById(R.id.ap_mode_layout);

		setEncTypeButton = wifiModeLayout.findViewById(R.id.set_enctype);
		setEncTypeButton.setOnClickListener(this);
		encTypeView = (TextView)wifiModeLayout.findViewById(R.id.enctype);

		switchButtons[0] = (SlipButton)wifiModeLayout.findViewById(R.id.splitbutton);
		ssidEdits[0] = (EditText)wifiModeLayout.findViewById(R.id.ssid);
		pwdEdits[0] = (EditText)wifiModeLayout.findViewById(R.id.pwd);

		switchButtons[1] = (SlipButton)apModeLayout.findViewById(R.id.splitbutton);
		ssidEdits[1] = (EditText)apModeLayout.findViewById(R.id.ssid);
		pwdEdits[1] = (EditText)apModeLayout.findViewById(R.id.pwd);
		
		// Both switches are hidden but still get the listener, so setCheck calls still reach
		// onSlipStateChanged.
		if(null != switchButtons[1] && null != switchButtons[0])
		{
			switchButtons[0].setVisibility(TextView.INVISIBLE);
			switchButtons[1].setVisibility(TextView.INVISIBLE);
			
			
			switchButtons[0].setCheckListener(this);
			switchButtons[1].setCheckListener(this);
		}
	}

	public int OnCallbackAVData(int frametype, byte[] data, int datasize,
			int chid) {
		if(datasize < 0)
		{
			Message msg = messageHandler.obtainMessage(222);
			msg.arg1 = datasize;
			msg.arg2 = chid;
			msg.sendToTarget();
			return -1;
		}
		return 0;
	}

	/**
	 * Same order of checks as the other device screens; a 16-byte frame posts a null obj.
	 */
	public int OnCallbackIOData(byte data[], int datasize, int chid) {
		if(datasize < 0)
		{
			Message msg = messageHandler.obtainMessage(222);
			msg.arg1 = datasize;
			msg.arg2 = chid;
			msg.sendToTarget();
			return -1;
		}
		if(channel != chid)
		{
			return -1;/*不是这个频道返回-1*/
		}
		if(datasize < 16)
		{
			return 1;
		}
		packetParser.setData(data, 0);
		int actualSize = datasize - 16;
		byte[] actualData = null;/*数据体*/
		if(actualSize > 0)
		{			
			actualData = new byte[actualSize];
			System.arraycopy(data, 16, actualData, 0, actualSize);
		}

		Message msg = null;
		msg = messageHandler.obtainMessage(packetParser.getIOCtrlType());
		msg.obj = actualData; //发出的actualData如果不为空,则有值
		msg.sendToTarget();
		return 0;
	}

	public int OnCallbackVData(byte format, byte[] data, int datasize, int chid) {
		if(datasize < 0)
		{
			Message msg = this.messageHandler.obtainMessage(222);
			msg.arg1 = datasize;
			msg.arg2 = chid;
			msg.sendToTarget();
			return -1;
		}
		return 0;
	}


	/**
	 * Trace: turning the AP switch on shows the AP layout; turning it off sets wifiMode 0 and
	 * shows the station layout. Turning the station switch on sets wifiMode 1 and shows the AP
	 * layout; turning it off shows the station layout and leaves wifiMode as it was.
	 */
	@Override
	public void onSlipStateChanged(SlipButton v, boolean isUpOrDown) {
		if(switchButtons[1]==v)
		{
			if(isUpOrDown) {

				if(null != switchButtons[1] && null != switchButtons[0])
				{
					switchButtons[1].setCheck(true);
				}

				wifiModeLayout.setVisibility(View.GONE);
				apModeLayout.setVisibility(View.VISIBLE);
			}
			else{
				wifiMode = 0;

				if(null != switchButtons[1] && null != switchButtons[0])
				{
					switchButtons[0].setCheck(false);
				}
				wifiModeLayout.setVisibility(View.VISIBLE);
				apModeLayout.setVisibility(View.GONE);
			}

		}
		else if(switchButtons[0]==v)
		{
			if(isUpOrDown) {
				wifiMode = 1;

				if(null != switchButtons[1] && null != switchButtons[0])
				{
					switchButtons[1].setCheck(true);
				}
				wifiModeLayout.setVisibility(View.GONE);

				apModeLayout.setVisibility(View.VISIBLE);

				
			}
			else{

				if(null != switchButtons[1] && null != switchButtons[0])
				{
					switchButtons[0].setCheck(false);
				}
				wifiModeLayout.setVisibility(View.VISIBLE);
				apModeLayout.setVisibility(View.GONE);
			}

		}



	}


	/**
	 * Request code 1 matches the one used when starting the network list. The chosen SSID goes to
	 * the station field, and the capabilities extra becomes encType and picks the shown name.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(1==requestCode && resultCode==RESULT_OK)
		{
			String ssid = data.getStringExtra("ssid");
			int enctype = data.getIntExtra("capabilities", -1);
			ssidEdits[0].setText(ssid);
			encType = enctype;
			encTypeView.setText(encTypeNames[encType]);
		}
	}

	public void onClick(View view) {
		if(backButton == view)
		{
			this.finish();
		}
		else if(saveButton == view)
		{
			// Without a handle, Save does nothing and shows no message.
			if(camHandle < 0)/*handler 的值小于0*/
			{
				return;
			}
			
			if(sending == true)
			{
				//sending data, can not save
				Toast.makeText(this, R.string.sending_data, Toast.LENGTH_SHORT).show();
				return;
			}
			if(wifiMode != 1 && wifiMode != 0)
				return;

			// Layout: SSID at 0..63, password at 64..127, encryption type at 128 and mode at 129
			// (2 = station, 1 = AP). Bytes 128 and 129 are read again here.
			byte[] buffer = new byte[144];
			Arrays.fill(buffer, (byte)0);
			String ssid = null;
			String pwd = null;
			byte[] ssidBytes;
			byte[] pwdBytes;
			if(wifiMode == 0)
			{
				ssid = ssidEdits[wifiMode].getText().toString().trim();
				pwd = pwdEdits[wifiMode].getText().toString().trim();
				// Station mode needs a non-empty SSID of at most 63 characters and a password of
				// at most 63 characters; an empty password passes.
				if("".equals(ssid))
				{
					Toast.makeText(this, R.string.ssid_not_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(ssid.length() > 63)
				{
					Toast.makeText(this, R.string.ssid_more_than63, Toast.LENGTH_SHORT).show();
					return;
				}
				if(pwd.length() > 63)
				{
					Toast.makeText(this, R.string.pwd_more_than63, Toast.LENGTH_SHORT).show();
					return;
				}
				ssidBytes = ssid.getBytes();
				pwdBytes = pwd.getBytes();
				// The 63-byte bound keeps the last byte of each 64-byte slot zero.
				if(ssidBytes.length <= 63)
				{
					System.arraycopy(ssidBytes, 0, buffer, 0, ssidBytes.length);
				}
				if(pwdBytes.length <= 63)
				{
					System.arraycopy(pwdBytes, 0, buffer, 64, pwdBytes.length);
				}
				// With encType -1, byte 128 stays 0.
				if(encType != -1)
				{
					buffer[128] = (byte) encType;
				}

				buffer[129] = 2;
			}
			else if(wifiMode == 1)
			{
				// In AP mode, ssid and pwd stay null when they are passed to TALVENO_LiBSetWifi.
				buffer[129] = 1;
			}
			
			// The dialog opens before the request is sent.
			showProgressDialog();
			// The mode and the encryption type come from the buffer, so the buffer and the call must
			// stay in step.
			camApi.TALVENO_LiBSetWifi(camHandle, buffer[129], ssid, pwd, buffer[128]);
			Toast.makeText(this, R.string.sending_data, Toast.LENGTH_SHORT).show();
			sending = true;
		}
		else if(setEncTypeButton == view)
		{
			// Passes the device position to the network list; its result comes back to
			// onActivityResult under code 1.
			Intent intent = new Intent(this, WifisActivity_search_by_dev.class);
			intent.putExtra("position_of_data", position);
			this.startActivityForResult(intent, 1);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_device_network);
		dataManager = CameraManager.getInstance(getApplicationContext());
		camApi = dataManager.getApi();
		camApi.regIDataListener(this);
		backButton = (TextView)findViewById(R.id.btn1);
		titleView = (TextView)findViewById(R.id.title);
		saveButton = (TextView) findViewById(R.id.btn2);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		backButton.setBackgroundResource(R.drawable.button_back_selector);
		saveButton.setBackgroundResource(R.drawable.button_ok_selector);
		titleView.setTypeface(dataManager.getFont());/*设置字体*/
		titleView.setText(R.string.change_networks);

		initViews();	
		// Without a position, camHandle stays -1, so the controls are disabled below.
		int dev_position = getIntent().getIntExtra("position_of_data", -1);
		if(dev_position != -1)
		{
			position = dev_position;
			Map map = dataManager.getCamera(dev_position);
			int handle = -1;
			// A missing map leaves handle at -1, which takes the disconnected branch.
			if(map != null)
			{
				devId = (String)map.get("dev_id");
				String camName = (String)map.get("cam_name");
				handle = dataManager.getHandle(devId);
			}
			if(handle >= 0)
			{
				camHandle = handle;
				// The channel is only read once a handle is known, and OnCallbackIOData filters
				// frames by it.
				channel = dataManager.getChannel(devId);
				camApi.TALVENO_LibSethandle(handle);
				saveButton.setEnabled(true);

				connectHint.setTextColor(Color.GREEN);
				connectHint.setText(R.string.connected_hint);
			}
			else
			{
				saveButton.setEnabled(false);
				connectHint.setTextColor(Color.RED);
				connectHint.setText(R.string.disconnected_hint);
			}
		}

		// The current settings are requested only with a valid handle; otherwise the mode switches
		// and the encryption button are disabled.
		if(camHandle >= 0)
		{
			camApi.TALVENO_LiBGetEtc2(camHandle);
		}
		else
		{
			if(null != switchButtons[1] && null != switchButtons[0])
			{
				switchButtons[1].setEnabled(false);
				switchButtons[0].setEnabled(false);
			}
			setEncTypeButton.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so that the API stops delivering data here.
		camApi.unregIDataListener(this);
		super.onDestroy();
	}

}
