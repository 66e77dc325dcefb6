/*
 * Lets the user change a device's four-character lock password. Text watchers created with this
 * activity are attached to the current, new and confirm fields. onClick decides from the fields
 * currentPassword, newPassword, confirmPassword and verified, not from the EditTexts directly. A
 * valid save calls TALVENO_LiBChangeLockPassword and opens a loading dialog whose confirm button
 * closes the activity. Replies on this device's channel reach the handler through
 * OnCallbackIOData, keyed by IO-control type.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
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

public class ChangeLockActivity extends Activity implements View.OnClickListener,
		IDataFromCam {

	private CameraManager deviceManager = null;
	private DCamAPI camApi = null;
	private Button backButton = null;
	private TextView titleView = null;
	private Button saveButton = null;
	private EditText currentPwdInput = null;
	private EditText newPwdInput = null;
	private EditText confirmPwdInput = null;
	ImageView currentOkIcon = null;
	ImageView newPwdOkIcon = null;
	ImageView confirmPwdOkIcon = null;
	/**
	 * onClick compares these strings; this class never reads them from the EditTexts itself.
	 */
	String currentPassword = null;
	String newPassword = null;
	String confirmPassword = null;
	protected int deviceHandle = -1;
	protected int channel = -1;
	private int dataPosition = -1;
	private String devId = null;
	private st_IODataInfo packetParser = new st_IODataInfo(); // 用于解析
	/**
	 * The change request is sent only while this is true.
	 */
	boolean verified = false;
	Handler handler = new ChangeLockHandler(this);
	/**
	 * A new dialog is built on each successful save; onDestroy dismisses the latest one.
	 */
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
		titleView.setText(R.string.change_passwd);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// 设置密码状态图标
		currentOkIcon = (ImageView) findViewById(R.id.current_ok);
		newPwdOkIcon = (ImageView) findViewById(R.id.newpass_ok);
		confirmPwdOkIcon = (ImageView) findViewById(R.id.confirm_newpass_ok);
		// All three status icons start hidden.
		currentOkIcon.setVisibility(ImageView.INVISIBLE);
		newPwdOkIcon.setVisibility(ImageView.INVISIBLE);
		confirmPwdOkIcon.setVisibility(ImageView.INVISIBLE);

		// 设置密码输入
		currentPwdInput = (EditText) findViewById(R.id.current_pwd);
		currentPwdInput.addTextChangedListener(new PinEntryWatcher(this));

		newPwdInput = (EditText) findViewById(R.id.new_pass);
		newPwdInput.addTextChangedListener(new PinRepeatWatcher(this));

		confirmPwdInput = (EditText) findViewById(R.id.confirm_pwd);
		confirmPwdInput.addTextChangedListener(new PinMatchWatcher(this));

	}

	/**
	 * Builds a new dialog on every call and starts the loading animation on its image. It
	 * registers confirmButton with onClick, which finishes the activity when that button is
	 * tapped. Touching outside the dialog cancels it.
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
		// In Chinese the confirm button gets a different background.
		if (getLanguageIndex() == 2) {
			confirmButton.setBackgroundResource(R.drawable.noo);
		}
		confirmButton.setOnClickListener(this);
		loadingDialog.show();

		// The window's gravity and animation are set after show.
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
	 * Returns 2 when the locale language ends with "zh", for example "zh"; otherwise it returns 1.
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
		// A packet of exactly 16 bytes posts nothing, so the handler only receives a non-null
		// body. Example: length 20 posts a 4-byte body.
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

			// Checks run in order: current length, new length, new equals confirm, then verified;
			// only the first failure shows its toast. Example: current "1234", new "5678", confirm
			// "5679" fails at the third check.
			if (currentPassword == null || currentPassword.length() != 4) {
				Toast toast = Toast.makeText(getApplication(),
						R.string.Current_Password_len, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (newPassword == null || newPassword.length() != 4) {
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
			} else if (verified == true && currentPassword.length() == 4) {

				byte arrCurrent[] = currentPassword.getBytes();
				byte arrNew[] = newPassword.getBytes();
				byte arrFormatPwd[] = new byte[8];
				System.arraycopy(arrCurrent, 0, arrFormatPwd, 0,
						arrCurrent.length);
				System.arraycopy(arrNew, 0, arrFormatPwd, 4, 4);

				// 需要传入的参数 旧密码 新密码
				camApi.TALVENO_LiBChangeLockPassword(deviceHandle, currentPassword, newPassword);

				// The dialog opens right after the request is sent; its confirm button ends the
				// activity.
				showLoadingDialog();
			} else { // 密码输入有误
				Toast toast = Toast.makeText(getApplication(),
						R.string.Password_integrity, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		else if (v == confirmButton) {
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pwd);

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
		// Dismissing the dialog before the activity is destroyed avoids leaking its window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
		camApi.unregIDataListener(this);
	}

}
