/*
 * Lets the user change a connected camera's access password. onCreate registers the activity as
 * the camera API's data listener and reads the device from the list position in the intent. It
 * then loads that device's name, id, channel and handle, and sets the handle on the API. Save
 * checks the three password strings, sends the change with TALVENO_LiBSetDevPassword and opens a
 * progress dialog. IO frames on the device's channel lose their 16-byte header and are posted to
 * messageHandler, keyed by IO control type. The dialog's OK button saves the new password locally
 * when canSave is set, and onDestroy unregisters the listener.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.util.Locale;
import java.util.Map;

public class ChangeContentActivity extends Activity implements View.OnClickListener, IDataFromCam{
	private Button backButton = null;
	private TextView titleView = null;
	private Button saveButton = null;
	private EditText currentPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText confirmPwdEdit = null;

	ImageView currentOk = null;
	ImageView newPassOk = null;
	ImageView confirmPassOk = null;

	private TextView camNameView = null;
	private TextView devIdView = null;
	/**
	 * The password strings as they stand when Save is pressed; a null value fails the length check
	 * the same way a wrong length does.
	 */
	String currentPwd = null;
	String newPwd = null;
	String confirmPwd = null;
	private CameraManager cameraManager ;
	private DCamAPI camApi ;
	/**
	 * Stays -1 unless onCreate gets a non-negative handle for the device.
	 */
	protected int camHandle = -1;
	/**
	 * Frames whose channel id differs from this value are dropped by OnCallbackIOData; it stays -1
	 * when no position was passed.
	 */
	protected int channel = -1;
	private int position = -1;
	private String devId = null;
	/**
	 * One parser is reused for every IO frame and reads the header from offset 0 of the frame.
	 */
	private st_IODataInfo frameParser = new st_IODataInfo();
	private String camName = null;
	/**
	 * Chooses the result of the dialog's OK button: true saves newPwd to the local store and
	 * closes the screen, false only cancels the dialog.
	 */
	boolean canSave = false;

	/**
	 * Receives one message per IO frame that has a payload, with the IO control type as its what
	 * and the payload bytes as obj.
	 */
	Handler messageHandler = new ChangeContentHandler(this);
	private Dialog progressDialog = null;
	ProgressBar progressBar = null;
	ImageView okButton = null;
	TextView updataLoading = null;
	TextView updataResult = null;
	ImageView progressImg = null;

	/**
	 * Needs cameraManager set first, because the title font comes from it; onCreate keeps that
	 * order.
	 */
	private void initViews()
	{
		backButton = (Button)findViewById(R.id.btn1);
		saveButton = (Button)findViewById(R.id.btn2);

		titleView = (TextView)findViewById(R.id.title);
		titleView.setTypeface(cameraManager.getFont());
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setText(R.string.change_content_passwd);
		saveButton.setBackgroundResource(R.drawable.button_save_selector);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);


		devIdView = (TextView)findViewById(R.id.devid_name);
		camNameView = (TextView)findViewById(R.id.cam_name);

		currentOk = (ImageView)findViewById(R.id.current_ok);
		newPassOk = (ImageView)findViewById(R.id.newpass_ok);
		confirmPassOk = (ImageView)findViewById(R.id.confirm_newpass_ok);

		// The three check icons start hidden.
		currentOk.setVisibility(ImageView.INVISIBLE);
		newPassOk.setVisibility(ImageView.INVISIBLE);
		confirmPassOk.setVisibility(ImageView.INVISIBLE);
		currentPwdEdit = (EditText)findViewById(R.id.current_pwd);
		// Each field gets its own watcher built with this activity.
		currentPwdEdit.addTextChangedListener(new ChangeContentPasswordWatcher(this));
		newPwdEdit = (EditText)findViewById(R.id.new_pass);
		newPwdEdit.addTextChangedListener(new ChangeContentRepeatWatcher(this));
		confirmPwdEdit = (EditText)findViewById(R.id.confirm_pwd);
		confirmPwdEdit.addTextChangedListener(new ChangeContentConfirmWatcher(this));

	}

	/**
	 * Builds a new dialog on each call and points its OK image at onClick, which tells it apart
	 * from the other buttons by reference.
	 */
	private void showProgressDialog()
	{
		progressDialog = new Dialog(ChangeContentActivity.this, R.style.dialogs);
		progressDialog.setContentView(R.layout.unlock_dialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar_mm);
		okButton = (ImageView)progressDialog.findViewById(R.id.update_yes);
		updataLoading = (TextView)progressDialog.findViewById(R.id.updata_loading);
		progressImg = (ImageView)progressDialog.findViewById(R.id.progres_img);

		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);

		progressImg.startAnimation(operatingAnim);

		updataResult = (TextView)progressDialog.findViewById(R.id.updata_success);
		// A value of 2 swaps the OK image for the localized one.
		int languageType = getLanguageType();
		if (languageType == 2) {
			okButton.setBackgroundResource(R.drawable.noo);
		}
		okButton.setOnClickListener(this);
		progressDialog.show();
		Window dialogWindow = progressDialog.getWindow();

		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setWindowAnimations(R.style.mystylesss);

		if(progressDialog != null && !progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	/*
	 * @return 2 for a Chinese locale, 1 otherwise
	 */
	private int getLanguageType(){
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return 2;
		else
			return 1;
	}

	/**
	 * Audio and video data is not used on this screen; it is accepted and ignored.
	 */
	public int OnCallbackAVData(int frametype, byte data[], int datasize,
			int chid) {
		return 0;
	}

	/**
	 * Returns -1 for a frame shorter than the 16-byte header or from another channel. Example:
	 * datasize 20 on the matching channel copies bytes 16..19 into a 4-byte payload.
	 */
	public int OnCallbackIOData(byte data[], int datasize, int chid) {
		int ret = -1;

		if(datasize < 16)
		{
			return ret;
		}

		if(channel != chid)
		{
			return ret;
		}
		frameParser.setData(data, 0);
		int actualSize = datasize - 16;
		byte[] actualData = null;
		// only frames with a payload are passed to the handler
		if(actualSize > 0)
		{
			actualData = new byte[actualSize];
			System.arraycopy(data, 16, actualData, 0, actualSize);
			Message msg = null;
			msg = messageHandler.obtainMessage(frameParser.getIOCtrlType());
			msg.obj = actualData;
			msg.sendToTarget();
		}
		// A frame of exactly 16 bytes posts nothing but still returns 0.
		ret = 0;
		return ret;
	}

	public int OnCallbackVData(byte format, byte data[], int datasize, int chid) {
		return 0;
	}

	@Override
	public void onClick(View view) {
		if(backButton == view)
		{
			finish();
		}
		else if(view == okButton)
		{
			if(canSave)
			{
				// Only the dev_pwd column is written, keyed by devId.
				ContentValues values = new ContentValues();
				values.put("dev_pwd", newPwd);
				if(cameraManager.updateCamera(values, devId) >=0)
				{
					Log.d("e", "updata successfull ......");
				}
				// The dialog closes and the screen finishes whether or not the update succeeded;
				// the result is only logged.
				progressDialog.dismiss();
				finish();
			}
			else
			{
				// Cancelling leaves the activity open so the user can try again.
				progressDialog.cancel();
			}

		}else if(saveButton == view)
		{
			// The checks run in order and the first failure shows its toast and returns. Example:
			// a 7-character current password stops here before the new password is checked.
			if(currentPwd==null || currentPwd.length()!=8) 
			{
				Toast.makeText(this, R.string.Current_Password_len, Toast.LENGTH_SHORT).show();
				return;
			}

			if(newPwd==null || newPwd.length()!=8)
			{
				Toast.makeText(this, R.string.new_Password_len, Toast.LENGTH_SHORT).show();
				return;
			}
			if(confirmPwd==null || confirmPwd.length()!=8)
			{
				Toast.makeText(this, R.string.confirm_Password_len, Toast.LENGTH_SHORT).show();
				return;
			}
			// Equality is checked last, once all three strings are known to be 8 characters.
			if(!confirmPwd.equals(newPwd))
			{
				Toast.makeText(this, R.string.new_confirm_Password_len, Toast.LENGTH_SHORT).show();
				return;
			}

			byte[] data = new byte[64];
			byte[] currentBytes = currentPwd.getBytes();
			byte[] newBytes = newPwd.getBytes();
			System.arraycopy(currentBytes, 0, data, 0,currentBytes.length);
			System.arraycopy(newBytes, 0, data, 32,newBytes.length);
			// The request goes out as the two strings, and the progress dialog then opens until
			// the user presses its OK button.
			camApi.TALVENO_LiBSetDevPassword(camHandle,currentPwd, newPwd);
			showProgressDialog();
		}
	}

	/**
	 * cameraManager and camApi must be set before initViews, which uses the manager's font.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unlock_pwd);
		cameraManager  = CameraManager.getInstance(getApplicationContext());
		camApi = cameraManager.getApi();
		camApi.regIDataListener(this);
		initViews();

		// With no position in the intent, devId stays null and the handle stays -1.
		int pos = getIntent().getIntExtra("position_of_data", -1);
		if(pos != -1)
		{
			position = pos;
			Map dev = cameraManager.getCamera(pos);
			devId = (String)dev.get("dev_id");
			channel = cameraManager.getChannel(devId);
			camName = (String)dev.get("cam_name");
			camNameView.setText(camName);
			devIdView.setText(devId);
			// A negative handle leaves camHandle at -1 and sets nothing on the API.
			int handle = cameraManager.getHandle(devId);
			if(handle >= 0)
			{
				camHandle = handle;
				camApi.TALVENO_LibSethandle(handle);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so that the API stops calling into this finished activity.
		camApi.unregIDataListener(this);
	}

}
