/*
 * Edits a saved camera's name and password, and can also push the new password to the camera
 * itself. onCreate fills the fields from the stored device map and enables the switch only while
 * the device is connected. Save checks the input; with no handle or with the switch off it writes
 * both values to the local store and closes. Otherwise it keeps the pending values and sends the
 * password change to the camera. Incoming IO frames are posted to messageHandler, keyed by IO
 * control type, and a negative size from any callback is posted as message 222.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.ContentValues;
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

public class ChangeDeviceInfoActivity extends Activity implements View.OnClickListener, 
IDataFromCam, SlipStateListener{

	CameraManager dataManager;
	private DCamAPI camApi;
	private TextView backButton;
	private TextView titleView, saveButton;
	private EditText camNameEdit, devIdEdit, pwdEdit;
	/**
	 * Set by the slip button; while false, Save only updates the local store.
	 */
	private boolean switchOn = false;
	private st_IODataInfo packetParser = new st_IODataInfo();
	protected int camHandle = -1;
	protected int channel = -1;
	SlipButton switchButton;
	TextView connectHint;
	/**
	 * Stored device data for the position in the intent; stays null when no position is given.
	 */
	Map devInfo;
	/**
	 * Set once a password request has been sent, and blocks a second send while true.
	 */
	boolean sending = false;
	/**
	 * The name and password of the request in progress.
	 */
	String newName, newPwd;
	/**
	 * True between onResume and onPause.
	 */
	boolean resumed;

	Handler messageHandler = new ChangeDeviceInfoHandler(this);

	/**
	 * A negative datasize is posted as message 222 with the size in arg1 and the channel in arg2,
	 * and the callback returns -1.
	 */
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
	 * The checks run in this order: negative size first, then the channel, then the 16-byte
	 * header. A short frame returns 1. A frame of exactly 16 bytes is still posted, with a null
	 * obj.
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
			return -1;
		}
		if(datasize < 16)
		{
			return 1;
		}
		
		packetParser.setData(data, 0);
		int actualSize = datasize - 16;
		byte[] actualData = null;
		if(actualSize > 0)
		{
			actualData = new byte[actualSize];
			System.arraycopy(data, 16, actualData, 0, actualSize);
		}
		Message msg = null;
		msg = messageHandler.obtainMessage(packetParser.getIOCtrlType());
		msg.obj = actualData;
		msg.sendToTarget();
		return 0;
	}

	public int OnCallbackVData(byte format, byte[] data, int datasize, int chid) {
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

	@Override
	public void onSlipStateChanged(SlipButton v, boolean isUpOrDown) {
		switchOn = isUpOrDown;
	}

	public void onClick(View view) {
		if(backButton == view)
		{
			this.finish();
		}
		else if(saveButton == view)
		{
			String camName = camNameEdit.getText().toString().trim();
			String pwd = pwdEdit.getText().toString().trim();


			// Values are trimmed first, so a name made only of spaces counts as empty.
			if("".equals(camName))
			{
				Toast.makeText(this, R.string.camera_name_not_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("".equals(pwd))
			{
				Toast.makeText(this, R.string.pwd_not_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Character rules come from PasswordValidator; the length limit is checked after it.
			if(PasswordValidator.containsIllegalChars(pwd))
			{
				Toast.makeText(this, R.string.pwd__illegal, Toast.LENGTH_SHORT).show();
				return;
			}
			
			
			if(pwd.length() > 31)
			{
				Toast.makeText(this, R.string.pwd_more_than31, Toast.LENGTH_SHORT).show();
				return;
			}

			//用户的设备已经连接而且更改密码开关，需要发送数据给设备
			if(camHandle < 0 || switchOn == false)
			{
				String devId = (String)devInfo.get("dev_id");
				ContentValues cv = new ContentValues();
				cv.put("cam_name", camName);
				cv.put("dev_pwd", pwd);
				if(dataManager.updateCamera(cv, devId) > 0)
				{
					Toast.makeText(this, R.string.save_db_success, Toast.LENGTH_SHORT).show();
					
				}else
				{
					Toast.makeText(this, R.string.save_db_failed, Toast.LENGTH_SHORT).show();
				}
				finish();
				return;
				
			}

			// Only one device request may be pending.
			if(sending == true)
			{
				//sending data, can not save
				Toast.makeText(this, R.string.sending_data, Toast.LENGTH_SHORT).show();
				return;
			}
			this.newName = camName;
			this.newPwd = pwd;
			byte[] buffer = new byte[64];
			Arrays.fill(buffer, (byte)0);
			// The old password sent to the camera is the stored one, not the text in the field.
			String oldPwd = (String) devInfo.get("dev_pwd");
			byte[] oldPwdBytes = oldPwd.getBytes();
			byte[] pwdBytes = pwd.getBytes();
			if(oldPwdBytes.length <= 31)
			{
				System.arraycopy(oldPwdBytes, 0, buffer, 0, oldPwdBytes.length);
			}
			if(pwdBytes.length <= 31)
			{
				System.arraycopy(pwdBytes, 0, buffer, 32, pwdBytes.length);
			}
			// The handle is set on the API again right before the request.
			camApi.TALVENO_LibSethandle(camHandle);
			camApi.TALVENO_LiBSetDevPassword(camHandle, oldPwd, pwd);
			sending = true;
			Toast.makeText(this, R.string.sending_data, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_device_info);
		dataManager = CameraManager.getInstance(getApplicationContext());
		camApi = dataManager.getApi();
		dataManager.getApi().regIDataListener(this);
		backButton = (TextView)findViewById(R.id.btn1);
		titleView = (TextView)findViewById(R.id.title);
		saveButton = (TextView) findViewById(R.id.btn2);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		saveButton.setOnClickListener(this);
		titleView.setTypeface(dataManager.getFont());
		titleView.setText(R.string.change_info5);
		camNameEdit = (EditText)findViewById(R.id.cam_name);
		devIdEdit = (EditText)findViewById(R.id.devID);
		pwdEdit = (EditText)findViewById(R.id.pwd);
		switchButton = (SlipButton)findViewById(R.id.splitbutton);
		switchButton.setCheckListener(this);
		connectHint = (TextView)findViewById(R.id.connect_hint);
		// Without a position, devInfo stays null and the fields stay empty.
		int pos = getIntent().getIntExtra("position_of_data", -1);
		if(pos != -1)
		{
			devInfo = dataManager.getCamera(pos);
			String camName = (String)devInfo.get("cam_name");
			String devId = (String)devInfo.get("dev_id");
			String pwd = (String)devInfo.get("dev_pwd");
			camNameEdit.setText(camName);
			devIdEdit.setText(devId);
			pwdEdit.setText(pwd);
			// Handle and channel are only read for a connected device, so both stay -1 otherwise
			// and Save takes the local path.
			boolean isConnected = dataManager.isConnected(devId);
			if(isConnected)
			{
				camHandle = dataManager.getHandle(devId);
				channel = dataManager.getChannel(devId);
				if(camHandle > 0)
				{
					camApi.TALVENO_LibSethandle(camHandle);
				}
				switchButton.setEnabled(true);
				connectHint.setTextColor(Color.GREEN);
				connectHint.setText(R.string.connected_hint);
			}
			else
			{
				switchButton.setEnabled(false);
				connectHint.setTextColor(Color.RED);
				connectHint.setText(R.string.disconnected_hint);
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Unregisters before the activity is torn down so that no more frames arrive here.
		dataManager.getApi().unregIDataListener(this);
		super.onDestroy();
	}
	protected void onPause() {
		super.onPause();
		this.resumed = false;
	}
	protected void onResume() {
		super.onResume();
		this.resumed = true;
	}
}
