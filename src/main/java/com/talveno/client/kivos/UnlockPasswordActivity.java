/*
 * Lets the user change a camera's access-point password and, once the device accepts it, stores
 * the new value for that camera. onCreate registers the activity for device data and binds the
 * views and text watchers. Using the "position_of_data" extra, it then looks up the device id,
 * channel and handle and sends an initial query. Saving checks the three entered passwords, sends
 * the change request, opens a custom progress dialog and starts ChangePasswordTask. Replies on the
 * matching channel reach the handler as messages keyed by IO control type. The dialog's confirm
 * button then either saves wifi_pwd and finishes or just closes.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Map;

public class UnlockPasswordActivity extends Activity implements View.OnClickListener, IDataFromCam {

	private CameraManager deviceStore; // 接口对象
	private DCamAPI camApi;
	private Button backButton = null; //返回
	private TextView titleView = null; //标题
	private Button saveButton = null; //保存

	private EditText currentPassword = null; //当前密码
	private EditText newPassword = null; //新密码
	private EditText confirmPassword = null; //确认新密码

	ImageView currentOk = null;
	ImageView newPassOk = null;
	ImageView confirmPassOk = null;

	TextView camNameView = null; //相机名称
	private TextView devIdView = null; //设备id

	/**
	 * onClick treats a null value as not entered and shows the length message for that field.
	 */
	String currentPwd = null; //旧密码
	String newPwd = null; //新密码
	String confirmPwd = null; //确认新密码

	/**
	 * deviceHandle stays -1 unless a non-negative handle is found for the camera. channelId is
	 * what OnCallbackIOData matches incoming packets against.
	 */
	protected int deviceHandle = -1;//设备对象句柄
	protected int channelId = -1;
	private int position = -1;
	private String devId = null;
	/**
	 * Reused for every accepted packet to read the IO control type from its 16-byte header.
	 */
	private st_IODataInfo packetParser = new st_IODataInfo();
	private String camName = null;

	/**
	 * These are package-visible flags. onClick reads canSave to decide whether to store the
	 * password and clears replyReceived before each request.
	 */
	boolean canSave = false; //保存
	boolean replyReceived = false; //等待

	Handler handler = new UnlockPasswordHandler(this);

	// 进度条相关
	Dialog progressDialog = null;
	ProgressBar progressBar = null;
	ImageView updateYes = null;
	TextView updataLoading = null;
	TextView updataSuccess = null;
	ImageView progressImg = null;

	private void bindViews() {
		backButton = (Button) findViewById(R.id.btn1);
		saveButton = (Button) findViewById(R.id.btn2);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setTypeface(deviceStore.getFont());
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setText(R.string.CHANGE_AP_PASSWORD);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		devIdView = (TextView) findViewById(R.id.devid_name);
		camNameView = (TextView) findViewById(R.id.cam_name);
		currentOk = (ImageView) findViewById(R.id.current_ok);
		newPassOk = (ImageView) findViewById(R.id.newpass_ok);
		confirmPassOk = (ImageView) findViewById(R.id.confirm_newpass_ok);
		currentOk.setVisibility(View.INVISIBLE);
		newPassOk.setVisibility(View.INVISIBLE);
		confirmPassOk.setVisibility(View.INVISIBLE);

		currentPassword = (EditText) findViewById(R.id.current_pwd);
		currentPassword.addTextChangedListener(new UnlockPasswordWatcher(this));

		newPassword = (EditText) findViewById(R.id.new_pass);
		newPassword.addTextChangedListener(new UnlockRepeatWatcher(this));

		confirmPassword = (EditText) findViewById(R.id.confirm_pwd);
		confirmPassword.addTextChangedListener(new UnlockConfirmWatcher(this));
	}

	/**
	 * 显示提示进度条
	 */
	private void showDialog() {
		// A new dialog is built on every save, and the progress and button fields are rebound to
		// its views each time.
		progressDialog = new Dialog(this, R.style.dialogs); // 获取自定义样式dialog
		progressDialog.setContentView(R.layout.unlock_dialog);
		progressDialog.setCanceledOnTouchOutside(false);

		// 为弹出框单独添加组件
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar_mm);
		updateYes = (ImageView) progressDialog.findViewById(R.id.update_yes);
		updataLoading = (TextView) progressDialog.findViewById(R.id.updata_loading);
		updataSuccess = (TextView) progressDialog.findViewById(R.id.updata_success);
		progressImg = (ImageView) progressDialog.findViewById(R.id.progres_img);

		// 使用ImageView显示动画
		// 加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		progressImg.startAnimation(operatingAnim);
		// In a Chinese locale the confirm button gets the noo background instead of its layout
		// default.
		if (getLanguageIndex() == 2) {
			updateYes.setBackgroundResource(R.drawable.noo);
		}
		updateYes.setOnClickListener(this);

		/* 显示弹出框 */
		progressDialog.show();

		/* 获取对话框的窗口相关属性 */
		Window window = progressDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystylesss); // 添加动画

		if ((progressDialog != null) && (!progressDialog.isShowing())) {
			progressDialog.show();
		}
	}

	// 检测语言下标
	private int getLanguageIndex() {
		// Returns 2 when the locale's language code ends with "zh", for example "zh", and 1 for
		// anything else such as "en".
		int i = 1;

		if (getResources().getConfiguration().locale.getLanguage().endsWith("zh"))
			i = 2;

		return i;
	}

	public int OnCallbackAVData(int nCodecID, byte[] data, int length, int serial) {
		return 0;
	}

	public int OnCallbackIOData(byte[] data, int dataLength, int channelId) {

		// Accepts only packets of at least 16 bytes on this activity's channel; anything else
		// returns -1.
		if ((dataLength >= 16) && (this.channelId == channelId)) {
			packetParser.setData(data, 0);

			// The payload follows the 16-byte header, so dataLength 24 gives an 8-byte payload
			// copied from offset 16. A bare 16-byte header returns 0 without posting a message.
			int len = dataLength - 16;
			if (len > 0) {
				byte[] payload = new byte[len];

				System.arraycopy(data, 16, payload, 0, len);

				Message msg = handler.obtainMessage(packetParser.getIOCtrlType());
				msg.obj = payload;
				msg.sendToTarget();
			}
			return 0;
		} else {
			return -1;
		}
	}

	public int OnCallbackVData(byte format, byte[] data, int length, int channelId) {
		return 0;

	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		} else if (v == saveButton) {// 保存
			// Checks run in order and stop at the first failure, so only one toast shows. Each
			// password must be exactly 8 characters, and the new one must equal the confirmation.
			if (currentPwd == null || currentPwd.length() != 8) {
				Toast.makeText(UnlockPasswordActivity.this, R.string.Current_Password_len, Toast.LENGTH_SHORT).show();
				return;
			} else if (newPwd == null || newPwd.length() != 8) {
				Toast.makeText(UnlockPasswordActivity.this, R.string.new_Password_len, Toast.LENGTH_SHORT).show();
				return;
			} else if (confirmPwd == null || confirmPwd.length() != 8) {
				Toast.makeText(UnlockPasswordActivity.this, R.string.confirm_Password_len, Toast.LENGTH_SHORT).show();
				return;
			} else if (!confirmPwd.equals(newPwd)) {
				Toast.makeText(UnlockPasswordActivity.this, R.string.new_confirm_Password_len, Toast.LENGTH_SHORT).show();
				return;
			}

			// replyReceived is cleared before the request is sent, so the task and handler start from a
			// fresh state.
			replyReceived = false;
			// The request goes out before the dialog is shown and the reply task is started.
			camApi.TALVENO_LiBChangeAPPassword(deviceHandle, currentPwd, newPwd);
			showDialog();
			new Thread(new ChangePasswordTask(this)).start();
		} else if (v == updateYes) {
			// canSave means the device accepted the change; only then is wifi_pwd written for this
			// devId. Otherwise the dialog just closes.
			if (canSave) {
				ContentValues values = new ContentValues();
				values.put("wifi_pwd", newPwd);
				deviceStore.updateCamera(values, devId);
				progressDialog.dismiss();
				finish();
			} else {
				progressDialog.cancel();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unlock_pwd);
		deviceStore = CameraManager.getInstance(getApplicationContext());
		camApi = deviceStore.getApi();
		// The listener is registered before any request is sent so replies are not missed. It
		// stays registered until onDestroy, including while the activity is paused.
		camApi.regIDataListener(this);
		bindViews();

		int p = getIntent().getIntExtra("position_of_data", -1);//获取进入时带入的position

		if (p != -1) {
			position = p;
			Map c = deviceStore.getCamera(p);
			devId = (String) c.get("dev_id");
			// The channel is stored even when no valid handle is found below.
			channelId = deviceStore.getChannel(devId);
			camName = (String) c.get("cam_name");
			devIdView.setText(devId);
			int handle = deviceStore.getHandle(devId);//获取设备句柄
			if (handle >= 0) {
				deviceHandle = handle;
				// The handle is set on the API before the query that uses it.
				camApi.TALVENO_LibSethandle(handle);
				camApi.TALVENO_LiBGetEtc2(handle);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		camApi.unregIDataListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
