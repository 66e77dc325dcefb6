/*
 * Security-settings menu for one camera. It opens the change-password or create-password screens,
 * and its lock entry opens either ChangeLockActivity or CreateLockActivity. When the device has an
 * open handle, onCreate sends TALVENO_LiBGetEtc2 and a lock-password query, then starts
 * BackgroundRequestRunnable on a new thread. The package-visible flags lockQueryFailed,
 * lockStateKnown and lockCreated decide what the lock entry does. onActivityResult updates
 * lockCreated from CreateLockActivity's "flags" extra.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Map;

public class CreatChangePasActivity extends Activity implements
		View.OnClickListener, IDataFromCam {

	private CameraManager deviceManager = null;
	private DCamAPI camApi = null;
	private Button backButton = null;
	private Button secondaryButton = null;
	private TextView titleView = null;

	private View createPassView = null;
	private View changePassView = null;
	/**
	 * initViews hides this entry, and onCreate hides it again for product type 100.
	 */
	View testPassView = null;// 查找锁状态

	/**
	 * Chooses which screen the lock entry opens; updated from CreateLockActivity's result.
	 */
	boolean lockCreated = false;
	private int dataPosition = -1;
	protected int deviceHandle = -1;
	protected int channel = -1;
	private String devId = null;
	private st_IODataInfo packetParser = new st_IODataInfo();

	/**
	 * The lock entry opens neither screen until this is true; onCreate resets it to false.
	 */
	boolean lockStateKnown = false;
	Handler handler = new ChangePassHandler(this);

	int productType;// 产品类型
	/**
	 * Checked before lockStateKnown, so the failure toast takes priority.
	 */
	boolean lockQueryFailed = false;

	/**
	 * Each call starts a new thread that holds a reference to this activity.
	 */
	private void startBackgroundRequest() {

		new Thread(new BackgroundRequestRunnable(this)).start();

	}

	private void initViews() {

		backButton = (Button) findViewById(R.id.btn1);
		secondaryButton = (Button) findViewById(R.id.btn2);
		// The second title-bar button is unused on this screen.
		secondaryButton.setVisibility(Button.GONE);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setTypeface(deviceManager.getFont());
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setText(getResources().getString(R.string.Security_Settings));

		changePassView = findViewById(R.id.change_pass);
		createPassView = findViewById(R.id.create_pass);
		testPassView = findViewById(R.id.test_pass);// 查找锁
		testPassView.setVisibility(View.GONE);// 默认隐藏
		backButton.setOnClickListener(this);
		changePassView.setOnClickListener(this);
		createPassView.setOnClickListener(this);
		testPassView.setOnClickListener(this);

	}

	@Override
	public int OnCallbackAVData(int nCodecID, byte[] data, int length, int serial) {
		return 0;
	}

	@Override
	public int OnCallbackIOData(byte[] data, int length, int serial) {
		byte[] content = null;

		// 判断通道号是否一致
		if (channel != serial) {
			return -1;
		}

		// Packets shorter than the 16-byte header return -1, and a packet with no body posts
		// nothing.
		if (length < 16) {
			return -1;
		}

		// 数据解析
		packetParser.setData(data, 0);

		// 判断实际内容数据大小
		int contentLen = length - 16;
		if (contentLen > 0) {
			content = new byte[contentLen];
			System.arraycopy(data, 16, content, 0, contentLen);
			// 定义消息对象（从数据包中取出两类数据：类型和内容）
			Message msg = handler.obtainMessage(packetParser.getIOCtrlType());
			msg.obj = content;
			msg.sendToTarget();
		}

		return 0;
	}

	@Override
	public int OnCallbackVData(byte format, byte[] data, int length, int serialnum) {
		return 0;
	}

	/**
	 * The request code for launching CreateLockActivity; 0x78 is the result code that activity
	 * sets. Both must match for lockCreated to change.
	 */
	final static int REQUEST_CODE_CREATE_LOCK = 0x77;
	final static int RESPONSE_CODE_CREATE_LOCK = 0x78;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CREATE_LOCK
				&& resultCode == RESPONSE_CODE_CREATE_LOCK) {
			// Falls back to false when the extra is missing.
			lockCreated = data.getBooleanExtra("flags", false);
		}

	}

	@Override
	public void onClick(View v) {

		if (v == backButton) {
			finish();
		}

		else if (v == changePassView) {
			Intent intent = new Intent(this, ChangeContentActivity.class);
			intent.putExtra("position_of_data", dataPosition);
			startActivity(intent);
		}

		else if (v == createPassView) {
			Intent intent = new Intent(this, UnlockPasswordActivity.class);
			intent.putExtra("position_of_data", dataPosition);
			startActivity(intent);
		} else if (v == testPassView) {// 是否有锁
			// Example: query not failed, state known and lockCreated false opens
			// CreateLockActivity for a result. If the state is still unknown, the get_lock toast
			// is shown instead.
			if (lockQueryFailed == true) {
				Toast.makeText(getApplicationContext(),
						R.string.get_lock_faileds, Toast.LENGTH_SHORT).show();
			} else if (lockStateKnown == true) {

				if (lockCreated == true) {
					Intent intent = new Intent(this, ChangeLockActivity.class);
					intent.putExtra("position_of_data", dataPosition);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, CreateLockActivity.class);
					intent.putExtra("position_of_data", dataPosition);
					startActivityForResult(intent, REQUEST_CODE_CREATE_LOCK);
				}

			} else {
				Toast.makeText(getApplicationContext(), R.string.get_lock,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_change_lock);
		deviceManager = CameraManager.getInstance(getApplicationContext());
		camApi = deviceManager.getApi();
		camApi.regIDataListener(this);

		initViews();

		// 获取位置信息
		int p = getIntent().getIntExtra("position_of_data", -1);
		if (p != -1) {
			dataPosition = p;
			Map<String, Object> data = deviceManager.getCamera(p);
			devId = (String) data.get("dev_id");
			channel = deviceManager.getChannel(devId);
			// The map value is cast to Integer and unboxed into the int field.
			productType = (Integer) data.get("product_type");
			// 获取句柄
			int mHandle = deviceManager.getHandle(devId);
			if (productType == 100) {
				testPassView.setVisibility(View.GONE);
			}
			// 设置句柄
			if (mHandle >= 0) {
				deviceHandle = mHandle;
				camApi.TALVENO_LibSethandle(mHandle);
				// Both queries are sent first and then the background thread starts; lockStateKnown is
				// reset to false until replies arrive.
				camApi.TALVENO_LiBGetEtc2(deviceHandle);
				camApi.TALVENO_LiBInquireLockPSW(deviceHandle);// 查询锁
				startBackgroundRequest();// 启动后台线程
				lockStateKnown = false;
			}

		}

	}

	@Override
	protected void onDestroy() {

		// The listener is removed before super.onDestroy.
		camApi.unregIDataListener(this);

		super.onDestroy();

	}

}
