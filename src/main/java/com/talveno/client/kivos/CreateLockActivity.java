/*
 * Lets the user set a new four-character lock password. Text watchers created with this activity
 * are attached to the new and confirm fields, and onClick decides from newPassword,
 * confirmPassword and passwordValid. A valid save calls TALVENO_LiBCreateLockPassword and opens a
 * loading dialog. The dialog's confirm button returns lockEnabled to the caller as the "flags"
 * extra with CreatChangePasActivity.RESPONSE_CODE_CREATE_LOCK, then finishes. IO replies on this
 * device's channel go to CreateLockHandler, keyed by IO-control type.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Locale;
import java.util.Map;

public class CreateLockActivity extends Activity implements View.OnClickListener,
		IDataFromCam {

	private CameraManager deviceManager = null;
	private DCamAPI camApi = null;
	private Button backButton = null;
	private TextView titleView = null;
	private Button saveButton = null;
	private EditText newPwdInput = null;
	private EditText confirmPwdInput = null;
	ImageView newPwdOkIcon = null;
	ImageView confirmPwdOkIcon = null;

	protected int deviceHandle = -1;
	protected int channel = -1;
	private int dataPosition = -1;
	private String devId = null;
	private st_IODataInfo packetParser = new st_IODataInfo(); // 用于解析

	String newPassword = null;
	String confirmPassword = null;
	/**
	 * The create request is sent only while this is true.
	 */
	boolean passwordValid = false;
	/**
	 * Sent back as "flags"; CreatChangePasActivity stores it as lockCreated.
	 */
	boolean lockEnabled = false;

	Handler handler = new CreateLockHandler(this);

	Dialog loadingDialog = null;
	TextView loadingText = null;
	TextView successText = null;
	View progressView = null;
	ImageButton confirmButton = null;
	ImageView progressImage = null;
	
	/**
	 * Must run after setContentView and after deviceManager is set, because it reads the font from
	 * it.
	 */
	private void initViews() {

		backButton = (Button) findViewById(R.id.btn1);
		saveButton = (Button) findViewById(R.id.btn2);
		titleView = (TextView) findViewById(R.id.title);

		titleView.setTypeface(deviceManager.getFont());
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setText(R.string.create_passwd);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// 设置密码状态图标
		newPwdOkIcon = (ImageView) findViewById(R.id.newpass_ok);
		confirmPwdOkIcon = (ImageView) findViewById(R.id.confirm_newpass_ok);
		newPwdOkIcon.setVisibility(ImageView.INVISIBLE);
		confirmPwdOkIcon.setVisibility(ImageView.INVISIBLE);

		// 设置密码输入
		newPwdInput = (EditText) findViewById(R.id.new_passwd);
		newPwdInput.addTextChangedListener(new CreateLockPinWatcher(this));

		confirmPwdInput = (EditText) findViewById(R.id.confirm_new_passwd);
		confirmPwdInput.addTextChangedListener(new CreateLockConfirmWatcher(
				this));

	}

	/**
	 * Builds a new dialog on every call and starts the loading animation. It makes confirmButton a
	 * click target so onClick can return the result. Touching outside the dialog cancels it.
	 */
	private void showLoadingDialog() {

		loadingDialog = new Dialog(this, R.style.dialogs);
		loadingDialog.setContentView(R.layout.unlock_dialog);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingText = (TextView) loadingDialog.findViewById(R.id.updata_loading);
		successText = (TextView) loadingDialog.findViewById(R.id.updata_success);
		progressView = loadingDialog.findViewById(R.id.progressBar_mm);
		progressImage = (ImageView) loadingDialog.findViewById(R.id.progres_img);

		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading_animation);
		progressImage.startAnimation(operatingAnim);

		// 设置确认按钮
		confirmButton = (ImageButton) loadingDialog
				.findViewById(R.id.update_yes);
		if (getLanguageIndex() == 2) {
			confirmButton.setBackgroundResource(R.drawable.noo);
		}
		confirmButton.setOnClickListener(this);
		loadingDialog.show();

		Window window = loadingDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystylesss);

		if (loadingDialog != null) {

			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}

	/**
	 * Returns 2 when the locale language ends with "zh", otherwise 1; 2 selects the Chinese
	 * confirm image.
	 */
	private int getLanguageIndex() {

		int languageIndex = 1;

		Locale mLocale = getResources().getConfiguration().locale;
		String localeStr = mLocale.getLanguage();
		if (localeStr.endsWith("zh")) {
			languageIndex = 2;
		}

		return languageIndex;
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

		// Packets shorter than the 16-byte header return -1.
		if (length < 16) {
			return -1;
		}

		// 数据解析
		packetParser.setData(data, 0);

		// 判断实际内容数据大小
		int contentLen = length - 16;
		// Example: length 18 posts a 2-byte body; length 16 posts nothing.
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

	@Override
	public void onClick(View v) {

		if (v == backButton) {
			finish();
		}

		else if (v == saveButton) {

			// Checks run in order: new length, new equals confirm, then passwordValid; the first
			// failure shows its toast and nothing is sent.
			if (newPassword == null || newPassword.length() != 4) {
				Toast toast = Toast.makeText(getApplication(),
						R.string.new_Password_len, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (!newPassword.equals(confirmPassword)) {
				Toast toast = Toast
						.makeText(getApplication(),
								R.string.new_confirm_Password_len,
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			else if (passwordValid) {
				// The device handle is passed together with the new password.
				camApi.TALVENO_LiBCreateLockPassword(deviceHandle, newPassword);

				showLoadingDialog();
			} else { // 密码输入有误
				Toast toast = Toast.makeText(getApplication(),
						R.string.Password_integrity, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		}

		else if (v == confirmButton) { // 确认按钮：返回锁状态

			// setResult must come before finish for the caller to receive lockEnabled under the
			// matching result code.
			Intent intent = new Intent();
			intent.putExtra("flags", lockEnabled);
			setResult(CreatChangePasActivity.RESPONSE_CODE_CREATE_LOCK, intent);
			// Dismissed before finish so the dialog window is not left attached.
			loadingDialog.dismiss();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_pwd);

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
			// The channel is set even when the device is offline, so packets for it are still
			// accepted.
			channel = deviceManager.getChannel(devId);
			// 获取句柄
			int mHandle = deviceManager.getHandle(devId);
			// 设置句柄
			if (mHandle >= 0) {
				deviceHandle = mHandle;
				camApi.TALVENO_LibSethandle(mHandle);

			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed after super.onDestroy.
		camApi.unregIDataListener(this);
	}

}
