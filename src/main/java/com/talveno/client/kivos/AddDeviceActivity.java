/*
 * A form for adding a camera by name, device id and password. The id can come from the search
 * screen (request 5) or from a QR scan (request 0). A scan result is cut to 17 characters and
 * passed on to AddDeviceMessageHandler as message 10. Save runs the checks in a fixed order; the
 * first one that fails shows a toast and the form stays open. When every check passes, the camera
 * is inserted, a ping is sent, and the screen returns result 112.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

/**
 * 描述：添加设备界面
 */
public class AddDeviceActivity extends Activity implements OnClickListener {

	private TextView backButton = null;
	private TextView saveButton = null;
	private TextView titleView = null;
	private View goSearchView;
	private View goScanView;
	CameraManager cameraManager;
	EditText devIdInput;
	EditText cameraNameInput;
	EditText pwdInput;
	/**
	 * Holds normalised ids (lower case, hyphens removed); if it is still null, isDuplicateDeviceId
	 * builds it on first use.
	 */
	ArrayList deviceIdList = null;
	
	Handler handler = new AddDeviceMessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device);
		
		this.cameraManager = CameraManager.getInstance(getApplicationContext());
				
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		saveButton = (TextView) findViewById(R.id.btn2);

		backButton.setBackgroundResource(R.drawable.button_back_selector);
		backButton.setOnClickListener(this);
		
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		saveButton.setOnClickListener(this);
		
		titleView.setTypeface(cameraManager.getFont());
		titleView.setText(R.string.add_device);
		
		goSearchView = findViewById(R.id.go_search);
		goSearchView.setOnClickListener(this);
		goScanView = findViewById(R.id.go_scandd);
		goScanView.setOnClickListener(this);
		
		cameraNameInput = (EditText) findViewById(R.id.camera_name);
		devIdInput = (EditText) findViewById(R.id.devID);
		pwdInput = (EditText) findViewById(R.id.pwd);
		
		// The loader runs on a separate thread, and onCreate does not wait for it.
		new Thread(new DeviceIdLoader(this)).start();
	}
	
	/**
	 * Returns true at the first character outside 0-9, a-z, A-Z and '-'; for example, "AB-1_2" is
	 * illegal because of '_'.
	 */
	private boolean isIllegalDeviceId(String devId) {
		final char[] chars = devId.toCharArray();
		for (char ch : chars) {
			if (('0' <= ch && ch <= '9') || ch == '-' || ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')) {
				continue;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	private boolean isDuplicateDeviceId(String devId) {
		if (deviceIdList == null) {
			ArrayList<String> deviceIds = cameraManager.listDeviceIds();
			ArrayList<String> tempList = new ArrayList<String>();
			// Normalising means ids that differ only in case or hyphens count as equal; for
			// example, "ABCD-123" becomes "abcd123".
			for (String deviceId : deviceIds) {
				tempList.add(deviceId.toLowerCase().replaceAll("-", ""));
			}
			deviceIdList = tempList;
		}
		// The input is normalised the same way before it is compared.
		devId = devId.toLowerCase().replaceAll("-", "");
		for (String deviceId : (ArrayList<String>)deviceIdList) {
			if (deviceId.equals(devId)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (5 == requestCode && RESULT_OK == resultCode) {// 选择搜索方式添加摄像机
			String devId = data.getStringExtra("dev_id");
			devIdInput.setText(devId);
			cameraNameInput.setText(devId);
		}
		
		// This runs for every OK result, including the search result with request 5; when there is
		// no "result" extra, scanResult is null and nothing more happens.
		if(resultCode == RESULT_OK){
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			
			if (scanResult != null && scanResult.length() < 17) {
				// A scan result shorter than an id is refused like an illegal id.
				Toast.makeText(this, R.string.device_id_illegal, Toast.LENGTH_SHORT).show();
			} else if (scanResult != null) {
				// Only the first 17 characters are kept.
				scannedId = scanResult.substring(0, 17);
				
				// The scanned id is not written into the inputs here; it is handed on as message
				// 10.
				Message message = new Message();
				message.what = 10;
				handler.sendMessage(message);
			}
			
		}
	}
	/**
	 * The last scanned id, cut to 17 characters, is stored by onActivityResult.
	 */
	String scannedId;
	@Override
	public void onClick(View v) {
		if (goSearchView == v) {
			// Request code 5 matches the check for a search result in onActivityResult.
			startActivityForResult(new Intent(this, SearchDevicesActivity.class), 5);
		} else if (v == goScanView) {
			org.libsdl.util.c.b("", "openCameraIntent");
			startActivityForResult(new Intent(AddDeviceActivity.this,
                            CaptureActivity.class), 0);
		} else if (backButton == v) {
			finish();
		} else if (saveButton == v) {
			String cam_name = cameraNameInput.getText().toString().trim();
			String devId = devIdInput.getText().toString().trim();
			String pwd = pwdInput.getText().toString().trim();
			
			// The checks run in order: name, id present, id characters, duplicate id, password
			// present, password characters, password length.
			if ("".equals(cam_name)) {
				Toast.makeText(this, R.string.camera_name_not_empty, Toast.LENGTH_SHORT).show();
			} else if ("".equals(devId)) {
				Toast.makeText(this, R.string.device_id_not_empty, Toast.LENGTH_SHORT).show();
			} else if (isIllegalDeviceId(devId)) {
				Toast.makeText(this, R.string.device_id_illegal, Toast.LENGTH_SHORT).show();
			} else if (isDuplicateDeviceId(devId)) {
				Toast.makeText(this, R.string.device_id_added, Toast.LENGTH_SHORT).show();
			}
			else if ("".equals(pwd)) {
				Toast.makeText(this, R.string.pwd_not_empty, Toast.LENGTH_SHORT).show();
			} else if (PasswordValidator.containsIllegalChars(pwd)) {// 验证密码是否合法
				Toast.makeText(this, R.string.pwd__illegal, Toast.LENGTH_SHORT).show();
			} else if (pwd.length() > 31) {// 验证密码长度
				Toast.makeText(this, R.string.pwd_more_than31, Toast.LENGTH_SHORT).show();
			} else{
				// 增加数据库
				ContentValues values = new ContentValues();
				values.put("cam_name", cam_name); // 摄像头名称
				values.put("dev_id", devId); // 设备id
				values.put("dev_pwd", pwd); // 设备密码
				
				CameraManager manager = CameraManager.getInstance(getApplicationContext());
				// A negative row id is treated as a failed insert.
				long rowId = manager.insertCamera(values);
				Intent intent = new Intent();
				// 判断插入记录是否成功
				if (rowId >= 0) {
					// The ping is sent only after a successful insert.
					manager.pushClient.sendPing();
					intent.putExtra("change", true);
				} else {
					Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
					intent.putExtra("change", false);
				}
				// Result code 112 is returned on both paths; "change" tells whether the camera was saved.
				setResult(112, intent);
				finish();
			}
		}
	}

}
