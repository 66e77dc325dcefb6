/*
 * Runs the live view and control panel for one camera device. The shared manager supplies the
 * camera library, session handles and stored device maps, and the activity registers itself as the
 * library's data listener. The library calls back on its own threads: audio and video frames whose
 * user value matches userData are queued in audioQueue and videoQueue for the decoder and player
 * threads, while IO control replies and error lengths become messages on uiHandler. onCreate binds
 * the views, picks the device from the intent extras and starts a connect-wait thread and a
 * one-second timer. onResume connects the device or reuses its handle and starts a reconnect
 * monitor, onStop saves a snapshot and stops the streams and the monitor, and onDestroy
 * unregisters the listeners. Device commands are skipped while sessionHandle is negative.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.media.frame.FrameBuffer;
import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;
import com.talveno.client.wifi.WifiCallback;
import com.talveno.client.wifi.WifiConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;

public class DeviceLiveActivity extends Activity implements View.OnClickListener, IDataFromCam, WifiCallback {
	protected View speedView,powerView,fixedClearView,cleanerUpView,cleanerDownView;
	private TextView backButton;
	private TextView titleView;
	private LayoutInflater inflater;
	protected View autoCleanView,chargeView;
	protected TextView normalHdView;
	/**
	 * Shared singleton store. It gives the library instance, session handles, channels and the
	 * camera maps, and it holds the loop-alarm and events switches that leaving the screen turns
	 * off.
	 */
	CameraManager deviceStore;
	/**
	 * Map of the current device. The code reads dev_id, dev_pwd, cam_name and product_type from
	 * it.
	 */
	Map deviceInfo;
	WifiConnectionManager wifiMonitor;

	/*-----------------------------共用数据----------------------------------*/
	String devId, devPwd;
	private SurfaceHolder surfaceHolder;
	protected SurfaceView videoView;
	/**
	 * Stopped and cleared in onDestroy.
	 */
	StatusPollTask statusThread;
	MediaPlayer alarmPlayer;
	protected TextView hintText;
	protected ViewGroup headCtrl;
	protected ViewGroup bodyCtrl;
	protected View openDoorView;
	protected ViewGroup cleanerLayout, cleanerUpDownLayout;
	protected View leftView;
	protected View rightView;
	protected View upView;
	protected View downView;
	protected View turnLeftView;
	protected View turnRightView;
	protected View forwardView;
	protected View backwardView;
	private ConnectWaitTask connectionThread;
	private Paint redPaint;
	/**
	 * drawFrame draws nothing while this is false, so no canvas is locked on a surface that is not
	 * ready.
	 */
	boolean surfaceReady;

	protected DCamAPI camApi = null;
	private st_IODataInfo frameParser = new st_IODataInfo();
	/**
	 * -1 means no session. userData is the channel taken from the store in connectDevice, and the
	 * callbacks compare it with pUserData to drop data meant for other devices.
	 */
	protected int sessionHandle = -1, userData = -1;
	protected boolean isFavorite = false;
	/**
	 * Filled by OnCallbackAVData on the library's thread and drained by the player and decoder
	 * threads.
	 */
	protected FrameBuffer audioQueue = new FrameBuffer();
	protected FrameBuffer videoQueue = new FrameBuffer();
	protected VideoDecoder videoThread = null;
	protected AudioPlayer audioThread = null;
	protected AudioRecorder speakThread = null;

	/**
	 * Stays -1 until applyProductType sets it from the stored map. The cases handled are 1, 2, 3
	 * and 100.
	 */
	int productType = -1;
	/**
	 * True while the secondary menu is collapsed. ctrlView toggles it, and every action button
	 * sets it back to true.
	 */
	boolean controlsHidden = false;
	protected boolean isRecording = false;
	protected boolean isSpeaking = false;
	/**
	 * Chooses which resolution request normalHdView sends.
	 */
	protected boolean isNormalMode = true;
	boolean alarmOn = false;

	private PopupWindow popupWindow;
	private RelativeLayout secMenu = null;
	Button photoButton = null;
	Button remoteVideoButton = null;
	Button openLockButton = null;
	Button landscapeButton = null;
	Button normalMobileButton = null;
	ImageView moveInfoImage = null;

	/**
	 * Index into the store's camera list. It is -1 when the intent extra is missing.
	 */
	int positionOfData = -1;

	boolean isDrawingDot = false;
	private ReconnectTask monitorThread;
	private boolean isResumed = false;

	/**
	 * Set by onNewIntent so that the next onResume keeps the current background and decoder state
	 * instead of resetting them.
	 */
	private boolean fromNewIntent = false;

	private PopupWindow unusedPopup = null;
	/**
	 * Fallback for saveSnapshot when the decoder has no bitmap to give.
	 */
	protected Bitmap lastFrame = null;

	/*-----------------------------开门密码----------------------------------*/
	private boolean passwordShown = false;
	PopupWindow passwordPopup;
	EditText passwordEdit = null;
	private RelativeLayout key1Layout = null;
	private RelativeLayout key2Layout = null;
	private RelativeLayout key3Layout = null;
	private RelativeLayout key4Layout = null;
	private RelativeLayout key5Layout = null;
	private RelativeLayout key6Layout = null;
	private RelativeLayout key7Layout = null;
	private RelativeLayout key8Layout = null;
	private RelativeLayout key9Layout = null;
	private RelativeLayout key10Layout = null;
	private RelativeLayout key0Layout = null;
	private RelativeLayout key11Layout = null;
	/**
	 * Null until the first digit is pressed. The keypad grows it to at most four characters.
	 */
	String passwordText = null;
	int brightness = 30;
	int contrast = 30;
	int deviceBrightness = 30;
	int deviceContrast = 30;

	/**
	 * The resolution change requested by the last normalHdView click, kept for the reply handler.
	 */
	protected ResolutionMode resolutionMode;

	SeekBar brightnessBar, contrastBar;
	TextView brightnessText, contrastText;

	SeekBar.OnSeekBarChangeListener seekBarListener = new BrightnessContrastListener2(this);

	private Timer clockTimer = null;
	boolean userDataLogged = false;

	protected double fps = 0;
	protected double kbps = 0;

	private SurfaceHolder.Callback surfaceCallback = new LiveSurfaceCallback(this);

	/**
	 * Releases any given player and then creates and starts a new one, because the second check is
	 * true on every path once the first block has run. The argument is only a local copy, so the
	 * caller must keep the returned player.
	 */
	final MediaPlayer createPlayer(MediaPlayer player, Context context, int resId) {
		if (player != null) {
			player.release();
			player = null;
		}
		if (player == null) {
			player = MediaPlayer.create(context, resId);
			player.start();
			player.setOnCompletionListener(new PlaybackCompletionListener(this));
		}
		return player;
	}

	private Bitmap[] frameBitmaps = new Bitmap[5];
	private int frameIndex = 0;

	private Matrix drawMatrix = new Matrix();

	/**
	 * Stretches the whole bitmap over the view's drawing rect, since the source rect is null. In
	 * the top-right corner it draws a red dot of radius 12 while recording is shown; on a
	 * 1080-pixel-wide view its centre is at (1020, 30). When a decoder exists, a stats line is
	 * drawn with its baseline 25 px above the bottom, such as "N=3, 512.00kbps,  25.00fps".
	 * lockCanvas gives null while the surface is unavailable, and the frame is then skipped.
	 */
	private void drawFrame(final Bitmap bmp) {
		if (surfaceReady) {
			int ww = videoView.getWidth(), wh = videoView.getHeight();
			int dw = bmp.getWidth(), dh = bmp.getHeight();

			Canvas c = surfaceHolder.lockCanvas();
			if (c != null) {

				Rect rect = new Rect();
				videoView.getDrawingRect(rect);

				c.drawBitmap(bmp, null, rect, null);
				if (isRedDotOn && isDrawingDot) {
					c.drawCircle(videoView.getWidth() - 60, 30, 12, redPaint);
				}

				// The paint and the two-decimal format are built lazily on the first drawn frame
				// and reused afterwards.
				if(textPaint == null) {
					textPaint = new Paint();
					textPaint.setTextSize(18);
					textPaint.setColor(Color.WHITE);
				}
				if (decimalFormat == null) {
					decimalFormat = new DecimalFormat();
					decimalFormat.applyPattern("0.00");
				}
				if (videoThread != null) {
					int bufferedCount = videoThread.getBufferedCount();
					String kbpsText = decimalFormat.format(kbps);
					String fpsText = decimalFormat.format(fps);
					int textY = videoView.getHeight() - 30;
					c.drawText("N=" + bufferedCount + ", " + kbpsText + "kbps,  " + fpsText + "fps", 30, textY + 5, textPaint);
				}
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * hwDecodeW is ignored. Both overloads draw the same way.
	 */
	protected void drawFrame(Bitmap bmp, int hwDecodeW) {
		drawFrame(bmp);
	}

	/**
	 * Points the library at this session, then opens video. A decoder thread starts only when the
	 * open call returns a positive value and either no decoder exists or the existing one reports
	 * it is not finished.
	 */
	protected void startVideo() {
		if(sessionHandle >= 0) {
			camApi.TALVENO_LibSethandle(sessionHandle);
			int result = camApi.TALVENO_LibOpenVideo(sessionHandle);
			if ((videoThread == null || !videoThread.isFinished()) && result > 0) {
				videoThread = new VideoDecoder(this);
				new Thread(videoThread).start();
			}
		}
	}

	/**
	 * The library's video is stopped before the decoder thread, so no new frames are queued for a
	 * thread that is going away.
	 */
	protected void stopVideo() {
		if(sessionHandle >= 0) {
			camApi.TALVENO_LibStopVideo(sessionHandle);
			if(videoThread != null) {
				videoThread.stop();
				videoThread = null;
				System.gc();
			}
			videoThread = null;
		}
	}

	/**
	 * Same pattern as startVideo, using the audio open result and the player's running state.
	 */
	protected void startAudio() {
		if(sessionHandle >= 0) {
			int result = camApi.TALVENO_LibOpenAudio(sessionHandle);
			if ((audioThread == null || !audioThread.isRunning()) && result > 0) {
				audioThread = new AudioPlayer(this);
				new Thread(audioThread).start();
			}
		}
	}

	protected void stopAudio() {
		if(sessionHandle >= 0) {
			camApi.TALVENO_LibStopAudio(sessionHandle);
			if(audioThread != null) {
				audioThread.stop();
				audioThread = null;
			}
		}
	}

	/**
	 * This only asks the library to start talking; speakThread is not created here, so stopSpeak's
	 * null check skips TALVENO_LibStopSpeak unless something else assigned it.
	 */
	protected void startSpeak() {
		if(sessionHandle >= 0) {
			camApi.TALVENO_LibStartSpeak(sessionHandle, (short) 0);
		}
	}

	protected void stopSpeak() {
		if(sessionHandle >= 0) {
			if(speakThread != null) {
				camApi.TALVENO_LibStopSpeak(sessionHandle);
				speakThread.stop();
				speakThread = null;
			}
		}
	}

	/**
	 * Every path that leaves through finish turns off the store's loop alarm first.
	 */
	@Override
	public void finish() {
		if(deviceStore != null)
			deviceStore.setLoopAlarm(false);
		super.finish();
	}

	/**
	 * Dispatches by view identity. Keypad views from the door-password popup share this listener
	 * with the toolbar buttons.
	 */
	@Override
	public void onClick(final View view) {
		if (snapshotView == view) {//执行截屏
			if(sessionHandle >= 0) {
				// Every action button first collapses the secondary menu if it is open and, in
				// motion mode 1, restores the movement info image that the menu hides.
				if (!controlsHidden) {
					controlsHidden = true;
					secMenu.setVisibility(View.INVISIBLE);
					ctrlView.setBackgroundResource(R.drawable.control_normal);
					if (motionDetectMode == 1) {
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
				// The screenshot runs off the UI thread.
				new Thread(new ScreenshotTask2(
				this
				)).start();
			}
		}else if (remoteRecView == view) {
			if (sessionHandle >= 0) {
				if (!controlsHidden) {
					controlsHidden = true;

					secMenu.setVisibility(View.INVISIBLE);
					ctrlView.setBackgroundResource(R.drawable.control_normal);

					if (motionDetectMode == 1) {
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}

				// Only asks the device to start recording. isRecording is not changed here.
				if (!isRecording) {
					camApi.TALVENO_LiBStartRecord(sessionHandle);
				}
			}
		} else if (ctrlView == view) {
			controlsHidden = !controlsHidden;

			if (!controlsHidden) {
				ctrlView.setBackgroundResource(R.drawable.control_pressed);
				secMenu.setVisibility(View.VISIBLE);

				if (motionDetectMode == 1) {
					moveInfoImage.setVisibility(View.GONE);
				}
			} else {
				ctrlView.setBackgroundResource(R.drawable.control_normal);
				secMenu.setVisibility(View.INVISIBLE);

				if (motionDetectMode == 1) {
					moveInfoImage.setVisibility(View.VISIBLE);
				}
			}
		}else if (normalHdView == view) {//高清模式切换
			if (sessionHandle >= 0) {
				if (!controlsHidden) {
					controlsHidden = true;

					secMenu.setVisibility(View.INVISIBLE);
					ctrlView.setBackgroundResource(R.drawable.control_normal);

					if (motionDetectMode == 1) {
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}

				if (isNormalMode) {
					resolutionMode = ResolutionMode.SET_TO_HD;
					// Parameter 2 selects resolution, with value 2 while in normal mode and 1
					// otherwise. resolutionMode records the requested change so the reply handler
					// can apply it; isNormalMode itself is not flipped here.
					byte params[] = new byte[16];
					Arrays.fill(params, (byte) 0);
					params[0] = 2;
					params[4] = 2;
					camApi.TALVENO_LiBSetDevParameter(sessionHandle, params[0], params[4], (byte) 0, (byte) 0, (byte) 0, (byte) 0);
				} else {
					resolutionMode = ResolutionMode.SET_TO_NORMAL;
					byte params[] = new byte[16];
					Arrays.fill(params, (byte) 0);
					params[0] = 2;
					params[4] = 1;
					camApi.TALVENO_LiBSetDevParameter(sessionHandle, params[0], params[4], (byte) 0, (byte) 0, (byte) 0, (byte) 0);
				}
			}
		}  else if (backButton == view) {
			// Store events are paused, and EnableControlTask is posted to run 1500 ms later on
			// this thread's looper, after finish has been requested.
			deviceStore.setEventsEnabled(false);
			new Handler().postDelayed(new EnableControlTask(this
					), 1500);
			deviceStore.setLoopAlarm(false);
			finish();
		} else if (landscapeButton == view) {
			if (sessionHandle >= 0) {
				// The brightness and contrast popup is built once and then reused. Creating it
				// also sends the parameter query, so the bars can be filled from the device's
				// reply.
				if (popupWindow == null) {
					LayoutInflater inflater = LayoutInflater
							.from(this);
					View view_pop = inflater.inflate(
							R.layout.change_parameter_popupwindow, null);
					brightnessBar = (SeekBar) view_pop.findViewById(R.id.bar_brightness);
					brightnessBar.setOnSeekBarChangeListener(seekBarListener);
					contrastBar = (SeekBar) view_pop.findViewById(R.id.bar_contrast);
					contrastBar.setOnSeekBarChangeListener(seekBarListener);
					brightnessText = (TextView) view_pop.findViewById(R.id.brightnessTxt);
					contrastText = (TextView) view_pop.findViewById(R.id.contrastTxt);
					if(sessionHandle >= 0) {
						byte params[] = new byte[8];
						Arrays.fill(params, (byte) 0);
						params[0] = 24;
						camApi.TALVENO_LiBGetDevParameter(sessionHandle, params[0]);
					}

					// Sized from the video view. For a 1080x600 view, the popup is 675x250.
					int popupWidth = ( (videoView.getWidth() * 5) / 8 );
					int popupHeight = ( (videoView.getHeight() * 5) / 12);
					popupWindow = new PopupWindow(
							this);
					popupWindow.setWidth(popupWidth);
					popupWindow.setHeight(popupHeight);
					popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					popupWindow.setFocusable(true);
					popupWindow.setTouchable(true);
					popupWindow.setOutsideTouchable(true);
					popupWindow.setContentView(view_pop);
				}
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					// Half of 7/12 of the video height plus the title bar height. For a 600-pixel
					// video and a 100-pixel bar, the popup's top is 175 + 100 = 275 from the top
					// of the screen.
					int videoOffset = ( (videoView.getHeight() * 7) / 12)/2;
					int yCoord = videoOffset + ((View) titleView
							.getParent()).getHeight();
					popupWindow
							.showAtLocation(videoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
									yCoord);
				}
			}
		} else if (speakView == view) {//对讲或报警开关
			deviceStore.setLoopAlarm(false);
			if (sessionHandle >= 0) {
				if (!controlsHidden) {
					controlsHidden = true;
					ctrlView.setBackgroundResource(R.drawable.control_normal);
					secMenu.setVisibility(View.INVISIBLE);

					if (motionDetectMode == 1) {
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
				// Product 100 turns the speak button into an alarm switch and sends the opposite
				// of alarmOn. alarmOn is not changed here. Other products toggle two-way talk and
				// its button image.
				if (productType == 100) {
					Log.e("e", "send set alarm ............");
					byte params[] = new byte[8];
					Arrays.fill(params, (byte) 0);
					if(!alarmOn) {
						params[0] = 1;
					} else {
						params[0] = 0;
					}
					camApi.TALVENO_LiBSetAlarmAudioFlags(sessionHandle, params[0]);
				} else {
					if (isSpeaking) {//对讲模式
						stopSpeak();
						speakView.setBackgroundResource(R.drawable.speak_normal);
						isSpeaking = false;
					} else {
						startSpeak();
						speakView.setBackgroundResource(R.drawable.speak_pressed);
						isSpeaking = true;
					}
				}
			}
		}else if (view == key0Layout) {
			// Appending an int to a String adds its decimal digit, so "12" plus key 3 becomes
			// "123". Presses after the fourth digit are ignored.
			if( passwordText == null) {
				passwordText = "0";
				passwordEdit.setText(passwordText);

			} else if(passwordText.length() < 4) {
				passwordText += 0;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key1Layout) {
			if( passwordText == null) {
				passwordText = "1";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 1;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key2Layout) {
			if( passwordText == null) {
				passwordText = "2";
				passwordEdit.setText(passwordText);
			} else  if(passwordText.length() < 4) {
				passwordText += 2;
				passwordEdit.setText(passwordText);
			}

		} else if (view == key3Layout) {
			if( passwordText == null) {
				passwordText = "3";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 3;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key4Layout) {
			if(passwordText == null) {
				passwordText = "4";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 4;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key5Layout) {
			if(passwordText == null) {
				passwordText = "5";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 5;
				passwordEdit.setText(passwordText);
			}


			passwordEdit.setText(passwordText);
		} else if (view == key6Layout) {
			if(passwordText == null) {
				passwordText = "6";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 6;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key7Layout) {
			if(passwordText == null) {
				passwordText = "7";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 7;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key8Layout) {
			if(passwordText == null) {
				passwordText = "8";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 8;
				passwordEdit.setText(passwordText);
			}


		} else if (view == key9Layout) {
			if(passwordText == null) {
				passwordText = "9";
				passwordEdit.setText(passwordText);
			} else if(passwordText.length() < 4) {
				passwordText += 9;
				passwordEdit.setText(passwordText);
			}

		} else if (view == key10Layout) {

		} else if (view == key11Layout) {
			// Backspace. It removes the last digit, and with nothing typed it just clears the
			// field.
			if(passwordText == null) {
				passwordEdit.setText("");
			} else if(passwordText.length() > 0 ){
				passwordText = passwordText.substring(0, passwordText.length() - 1);
				passwordEdit.setText(passwordText);
			} else {
				passwordEdit.setText("");
			}
		}
	}

	/**
	 * Returns false unless a decoder exists and reports finished. It uses the decoder's bitmap, or
	 * lastFrame when that is null, and gives up on a recycled bitmap. The frame is PNG-encoded,
	 * where the quality value has no effect, and stored under "snapshot1" in the record for devId.
	 */
	private boolean saveSnapshot() {
		if (videoThread == null ||  !videoThread.isFinished()) {
			return false;
		}

		Bitmap bitmap = videoThread.getBitmap();

		if(bitmap == null) {
			bitmap = lastFrame;
		}
		if(bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(bos != null) {
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
				bos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		bytes = bos.toByteArray();
		ContentValues values = new ContentValues();
		values.put("snapshot1", bytes);

		deviceStore.updateCamera(values, devId);
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	// 当前时间，格式 yyyyMMdd_HHmmss
	final String getTimeString() {
		// The 12/24-hour setting is only logged. The result uses HOUR_OF_DAY, so it is 24-hour in
		// every case.
		String timeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
		if (timeFormat != null) {
			if (timeFormat.equals("24")) {
				System.out.println("---------24");
			} else {
				System.out.println("---------12");
			}
		}
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added. At 9:05:03 in the evening, the time part is
		// "210503".
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		return String.format("%04d%02d%02d_%02d%02d%02d", Integer.valueOf(year), Integer.valueOf(month),
				Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
	}


	/**
	 * Option item 0 flips this, enabling or disabling the main action views together.
	 */
	private boolean controlsEnabled = true;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (controlsEnabled) {
				openDoorView.setEnabled(false);
				snapshotView.setEnabled(false);
				remoteRecView.setEnabled(false);
				ctrlView.setEnabled(false);
				controlsEnabled = false;
				Toast.makeText(this, "Disable", Toast.LENGTH_SHORT).show();
			} else {
				openDoorView.setEnabled(true);
				snapshotView.setEnabled(true);
				remoteRecView.setEnabled(true);

				ctrlView.setEnabled(true);
				controlsEnabled = true;
				Toast.makeText(this, "Enable", Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * False shows that product's controls and true hides them. The door view is always hidden here
	 * whatever the state.
	 */
	void updateControlVisibility(boolean controlsHidden) {
		if (productType == 1) {
			if (!controlsHidden) {
				((RelativeLayout.LayoutParams) headCtrl.getLayoutParams())
						.leftMargin = 16;
				((RelativeLayout.LayoutParams) bodyCtrl.getLayoutParams())
						.rightMargin = 16;

				headCtrl.setVisibility(View.VISIBLE);
				bodyCtrl.setVisibility(View.VISIBLE);

				openDoorView.setVisibility(View.GONE);
			} else {
				headCtrl.setVisibility(View.GONE);
				bodyCtrl.setVisibility(View.GONE);

				openDoorView.setVisibility(View.GONE);
			}
		} else if (productType == 2) {
			if (!controlsHidden) {
				((RelativeLayout.LayoutParams) cleanerUpDownLayout
						.getLayoutParams()).leftMargin = 30;
				((RelativeLayout.LayoutParams) bodyCtrl.getLayoutParams())
						.rightMargin = 30;

				cleanerLayout.setVisibility(View.VISIBLE);
				bodyCtrl.setVisibility(View.VISIBLE);
				cleanerUpDownLayout.setVisibility(View.VISIBLE);
			} else {
				cleanerLayout.setVisibility(View.GONE);
				bodyCtrl.setVisibility(View.GONE);
				cleanerUpDownLayout.setVisibility(View.GONE);
			}
		} else if (productType == 3) {
			if (controlsHidden) {
				openDoorView.setVisibility(View.GONE);
			} else {
				openDoorView.setVisibility(View.GONE);
			}
		} else if (productType == 100) {
			speakView.setBackgroundResource(R.drawable.button_alarm_selector);
			openLockButton.setBackgroundResource(R.drawable.suo_null);
			openLockButton.setOnClickListener(null);
			if (controlsHidden) {
				openDoorView.setVisibility(View.GONE);
			} else {
				openDoorView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * textPaint and decimalFormat are created lazily in drawFrame. isRedDotOn is switched by
	 * enableRecordDot and disableRecordDot.
	 */
	private Paint textPaint = null;
	DecimalFormat decimalFormat = null;
	private boolean isRedDotOn = false;

	/**
	 * The task first runs after one second and then every second on the Timer's own thread.
	 * onDestroy cancels it.
	 */
	private void startClock() {

		clockTimer = new Timer();

		BlinkTimerTask task = new BlinkTimerTask(this);

		clockTimer.schedule(task, 1000, 1000);
	}

	private void startConnection() {
		connectionThread = new ConnectWaitTask(this);
		new Thread(connectionThread).start();
	}

	/**
	 * Looks up the video surface, control groups and buttons and attaches listeners. Direction and
	 * cleaner views use the touch listener, so both press and release reach PtzTouchListener. The
	 * snapshot, record, speak, ctrl and landscape views go to onClick, while photo, remote video,
	 * lock and mobile go to LiveClickListener.
	 */
	private void bindViews() {
		videoView = (SurfaceView) findViewById(R.id.video_view);

		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);

		secMenu = (RelativeLayout) findViewById(R.id.sec_menu);

		hintText = (TextView) findViewById(R.id.text_hint);
		headCtrl = (ViewGroup) findViewById(R.id.head_ctrl);
		bodyCtrl = (ViewGroup) findViewById(R.id.body_ctrl);
		openDoorView = findViewById(R.id.open_door);
		cleanerLayout = (ViewGroup) findViewById(R.id.cleaner_layout);
		cleanerUpDownLayout = (ViewGroup) findViewById(R.id.cleaner_up_down_ly);

		openDoorView.setOnClickListener(openDoorListener);
		openDoorView.setVisibility(View.GONE);

		leftView = headCtrl.findViewById(R.id.left);
		rightView = headCtrl.findViewById(R.id.right);
		upView = headCtrl.findViewById(R.id.up);
		downView = headCtrl.findViewById(R.id.down);
		turnLeftView = bodyCtrl.findViewById(R.id.tnleft);
		turnRightView = bodyCtrl.findViewById(R.id.tnright);
		forwardView = bodyCtrl.findViewById(R.id.forward);
		backwardView = bodyCtrl.findViewById(R.id.backward);

		autoCleanView = cleanerLayout.findViewById(R.id.auto_clean);
		chargeView = cleanerLayout.findViewById(R.id.charge);
		speedView = cleanerLayout.findViewById(R.id.speed);
		powerView = cleanerLayout.findViewById(R.id.power);
		fixedClearView = cleanerLayout.findViewById(R.id.fixed_clear);
		cleanerUpView = cleanerUpDownLayout.findViewById(R.id.cleaner_up);
		cleanerDownView = cleanerUpDownLayout.findViewById(R.id.cleaner_down);

		leftView.setOnTouchListener(touchListener);
		rightView.setOnTouchListener(touchListener);
		upView.setOnTouchListener(touchListener);
		downView.setOnTouchListener(touchListener);
		turnLeftView.setOnTouchListener(touchListener);
		turnRightView.setOnTouchListener(touchListener);
		forwardView.setOnTouchListener(touchListener);
		backwardView.setOnTouchListener(touchListener);
		autoCleanView.setOnTouchListener(touchListener);
		chargeView.setOnTouchListener(touchListener);
		speedView.setOnTouchListener(touchListener);
		powerView.setOnTouchListener(touchListener);
		fixedClearView.setOnTouchListener(touchListener);
		cleanerUpView.setOnTouchListener(touchListener);
		cleanerDownView.setOnTouchListener(touchListener);

		snapshotView = findViewById(R.id.snapshot);
		remoteRecView = findViewById(R.id.remote_rec);
		speakView = findViewById(R.id.speak);
		ctrlView = findViewById(R.id.ctrl);

		normalHdView = (TextView) findViewById(R.id.normal_hd);//切换高清模式

		videoView.setOnClickListener(this);
		snapshotView.setOnClickListener(this);
		remoteRecView.setOnClickListener(this);

		LiveClickListener clickListener = new LiveClickListener(this);

		photoButton = (Button) findViewById(R.id.photo);
		remoteVideoButton = (Button) findViewById(R.id.remote_video);
		openLockButton = (Button) findViewById(R.id.open_suo);//开门密码
		landscapeButton = (Button) findViewById(R.id.lands);
		normalMobileButton = (Button) findViewById(R.id.normal_mobile);

		photoButton.setOnClickListener(clickListener);
		remoteVideoButton.setOnClickListener(clickListener);
		openLockButton.setOnClickListener(clickListener);//开门按钮监听
		landscapeButton.setOnClickListener(this);
		normalMobileButton.setOnClickListener(clickListener);

		speakView.setOnClickListener(this);
		ctrlView.setOnClickListener(this);

		// Posted to run later on the UI thread rather than inside onCreate.
		findViewById(R.id.video_layout).post(new ResizeVideoViewTask(this));
	}

	/**
	 * Builds the keypad popup on first use and shows it 270 px below the top, centred. The
	 * background colour has alpha 0, so it is transparent. Outside touches do not dismiss it.
	 */
	final void showPasswordPopup() {

		if(inflater == null) {
			inflater = LayoutInflater.from(this);
		}
		if (passwordPopup == null) {
			View view = inflater.inflate(R.layout.open_door_pwd, null);

			passwordPopup = new PopupWindow(this);
			passwordPopup.setBackgroundDrawable(new ColorDrawable(0xffffff));

			passwordPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			passwordPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			passwordPopup.setFocusable(true);
			passwordPopup.setTouchable(true);
			passwordPopup.setOutsideTouchable(false);
			passwordPopup.setContentView(view);

			passwordEdit = (EditText) view.findViewById(R.id.open_door_mima);
			key1Layout = (RelativeLayout) view.findViewById(R.id.enter_1);
			key2Layout = (RelativeLayout) view.findViewById(R.id.enter_2);
			key3Layout = (RelativeLayout) view.findViewById(R.id.enter_3);
			key4Layout = (RelativeLayout) view.findViewById(R.id.enter_4);
			key5Layout = (RelativeLayout) view.findViewById(R.id.enter_5);
			key6Layout = (RelativeLayout) view.findViewById(R.id.enter_6);
			key7Layout = (RelativeLayout) view.findViewById(R.id.enter_7);
			key8Layout = (RelativeLayout) view.findViewById(R.id.enter_8);
			key9Layout = (RelativeLayout) view.findViewById(R.id.enter_9);
			key10Layout = (RelativeLayout) view.findViewById(R.id.enter_10);
			key11Layout = (RelativeLayout) view.findViewById(R.id.enter_11);
			key0Layout = (RelativeLayout) view.findViewById(R.id.enter_0);

			key0Layout.setOnClickListener(this);
			key1Layout.setOnClickListener(this);
			key2Layout.setOnClickListener(this);
			key3Layout.setOnClickListener(this);
			key4Layout.setOnClickListener(this);
			key5Layout.setOnClickListener(this);
			key6Layout.setOnClickListener(this);
			key7Layout.setOnClickListener(this);
			key8Layout.setOnClickListener(this);
			key9Layout.setOnClickListener(this);
			key10Layout.setOnClickListener(this);
			key11Layout.setOnClickListener(this);

			passwordEdit.addTextChangedListener(new DoorPasswordWatcher(this));
		}
		if (!passwordPopup.isShowing()) {
			passwordPopup.showAtLocation(videoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 270);
		}
	}


	View.OnTouchListener touchListener = new PtzTouchListener(this);

	/**
	 * The paint is created only when the dot turns on. disableRecordDot drops it again.
	 */
	final void enableRecordDot() {
		if (!isRedDotOn) {
			isRedDotOn = true;

			redPaint = new Paint();
			redPaint.setColor(Color.RED);// red
		}
	}

	final void disableRecordDot() {
		isRedDotOn = false;
		redPaint = null;
	}

	View.OnClickListener openDoorListener = new PtzClickListener(this);

	final void applyProductType() {
		Integer dev_type = (Integer) deviceInfo.get("dev_type");
		Integer product_type = (Integer) deviceInfo.get("product_type");

		// A stored product type other than -1 is applied directly; otherwise the device is queried
		// if a session exists. Types 1 and 2 start with their controls shown, type 3 hidden.
		if (product_type != null
				&& -1 != product_type.intValue()) {
			productType = product_type;

			if (productType == 1) {//摇头机
				controlsHidden = false;
				updateControlVisibility(controlsHidden);
			} else if (productType == 2) {//扫地机
				controlsHidden = false;
				updateControlVisibility(controlsHidden);
			} else if (productType == 3) {//单品
				controlsHidden = true;
				updateControlVisibility(controlsHidden);
			}
		} else if (sessionHandle >= 0) {
			camApi.TALVENO_LiBGetEtc2(sessionHandle);
		}

		// Product 100 also asks for the alarm audio flag and disables the lock button. Here
		// sessionHandle is not checked.
		if(productType == 100) {
			camApi.TALVENO_LiBGetAlarmAudioFlags(sessionHandle);
			openLockButton.setBackgroundResource(R.drawable.suo_null);
			openLockButton.setOnClickListener(null);
		}
	}

	/**
	 * Receives the messages sent from the library callbacks and from connectDevice, and handles
	 * them on the UI thread.
	 */
	protected Handler uiHandler = new DeviceLiveHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on and lets the activity wake the screen and show over the lock screen.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
		setContentView(R.layout.device_live);

		deviceStore = CameraManager.getInstance(
				getApplicationContext());

		View btn2 = findViewById(R.id.btn2);
		btn2.setVisibility(View.INVISIBLE);
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setTypeface(deviceStore.getFont());
		titleView.setText("---");
		backButton.setOnClickListener(this);

		moveInfoImage = (ImageView) findViewById(R.id.move_info);

		wifiMonitor = WifiConnectionManager.getInstance(this
				.getApplicationContext());
		wifiMonitor.addCallback(this);

		// Registering before connecting lets callbacks from the new session reach this activity.
		camApi = deviceStore.getApi();
		camApi.regIDataListener(this);

		bindViews();
		startConnection();

		isFavorite = getIntent().getBooleanExtra("isFavorite", false);

		// Three ways in: the favourite device, a doorbell launch by list position, or a plain list
		// position. Only the doorbell path checks for a missing map and finishes. Only the
		// favourite path also sets the handle in the library here.
		if(isFavorite) {
			Map m = deviceStore.getFavoriteCamera();
			positionOfData = deviceStore.getFavoriteIndex();
			devId = (String) m.get("dev_id");
			devPwd = (String) m.get("dev_pwd");
			int handle = deviceStore.getHandle(devId);
			if (handle >= 0) {
				sessionHandle = handle;
				camApi.TALVENO_LibSethandle(handle);
			}

			deviceInfo = m;

			String txt = (String) m.get("cam_name");
			String txtTitle = String.format(getString(R.string.live), txt);
			titleView.setText(txtTitle);
		} else
		// ByDoorbell
			if(getIntent().getBooleanExtra("isByDoorbell", false)) {
				positionOfData = getIntent().getIntExtra("position_of_data", -1);
				Map m = deviceStore.getCamera(positionOfData);
				if(m == null) {
					finish();
					return;
				}
				devId = (String) m.get("dev_id");
				devPwd = (String) m.get("dev_pwd");
				int handle = deviceStore.getHandle(devId);
				if (handle >= 0) {
					sessionHandle = handle;
				}
				deviceInfo = m;
				String txt = (String) m.get("cam_name");
				String txtTitle = String.format(getString(R.string.live), txt);
				titleView.setText(txtTitle);
		} else {
			positionOfData = getIntent().getIntExtra("position_of_data", -1);
			Map m = deviceStore.getCamera(positionOfData);
			devId = (String) m.get("dev_id");
			devPwd = (String) m.get("dev_pwd");
			int handle = deviceStore.getHandle(devId);
			if (handle >= 0) {
				sessionHandle = handle;
			}
			deviceInfo = m;
			String txt = (String) m.get("cam_name");
			String txtTitle = String.format(getString(R.string.live), txt);
			titleView.setText(txtTitle);
		}

		System.out.println("DeviceLiveActivity: did=" + devId + ", mSessionHandle=" + sessionHandle);

		// Sent with the current handle, which is still -1 when the device has no session.
		camApi.TALVENO_LiBGetDevMDStatus(sessionHandle);

		startClock();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops library callbacks into an activity that is being destroyed.
		camApi.unregIDataListener(this);
		wifiMonitor.removeCallback(this);
		if (clockTimer != null) {
			clockTimer.cancel();
		}
		if (statusThread != null) {
			statusThread.stop();
			statusThread = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does the same as the title bar's back button: it pauses store events, clears the
		// loop alarm, schedules EnableControlTask after 1500 ms and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			deviceStore.setEventsEnabled(false);
			deviceStore.setLoopAlarm(false);
			new Handler().postDelayed(new EnableControlTask(this
					), 1500);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ByteUtils.openedByDoorbell = false;
		fromNewIntent = true;
		int position = intent.getIntExtra("position_of_data", -1);
		// The same device only logs. For a new device, streams on the old handle are stopped
		// before the fields are switched.
		Map m = deviceStore.getCamera(position);
		String newDevId = (String) m.get("dev_id");
		if (newDevId.equals(devId)) {
			Log.e("e", devId + ".................");
		} else {
			stopStreams();
			devId = newDevId;
			devPwd = (String) m.get("dev_pwd");
			int handle = deviceStore.getHandle(devId);
			// -1 when the new device has no session yet, so resume connects it.
			sessionHandle = handle;
			if (handle >= 0) {
				camApi.TALVENO_LibSethandle(handle);
			}
			positionOfData = position;
			deviceInfo = m;
			String txt = (String) m.get("cam_name");
			String txtTitle = String.format(getString(R.string.live), txt);
			titleView.setText(txtTitle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isResumed = true;

		if (videoView != null) {
			if (fromNewIntent) {
				fromNewIntent = false;
			} else {
				// Shows the placeholder image and makes the decoder treat its next frame as the
				// first.
				videoView.setBackgroundResource(R.drawable.www_dev);
				if(videoThread != null) {
					videoThread.setFirstFrame(true);
				}
			}
		}

		// A monitor thread is started on resume unless one still runs from a resume without a
		// stop in between; onStop stops it.
		connectDevice(devId, devPwd);
		if (monitorThread == null) {
			monitorThread = new ReconnectTask(this);

			new Thread(monitorThread).start();
		}
	}

	@Override
	protected void onStop() {
		// Runs before stopVideo, because stopVideo clears videoThread and saveSnapshot would then
		// return false.
		saveSnapshot();

		super.onStop();

		stopVideo();
		stopAudio();
		stopSpeak();

		if (monitorThread != null) {
			monitorThread.stop();
			monitorThread = null;
		}
	}

	/**
	 * With a session, the channel becomes userData and message 5 is posted to the UI handler.
	 * Without one, ConnectDeviceTask connects on a background thread.
	 */
	protected void connectDevice(String deviceId,
			String password) {
		if (sessionHandle >= 0) {
			userData = deviceStore
					.getChannel(deviceId);

			uiHandler.sendEmptyMessage(5);
		}
		else {
			new Thread(new ConnectDeviceTask(this,
					deviceId, password)).start();
		}
	}

	@Override
	public int OnCallbackIOData(byte[] pData, int Length, int pUserData)
	{
		// Called on the library's thread. It returns -1 for errors and for other channels' data, 1
		// for a reply shorter than the 16-byte header, and 0 once a message is posted.
		int ret = -1;
		if(Length <= 0)/*error!,send some Msg to notify app!*/
		{
			// Error lengths go to the UI as message 2, with the length in arg1 and the channel in
			// arg2.
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = Length; //error code
			msg.arg2 = pUserData;
			msg.sendToTarget();
		}
		else if(userData == pUserData)
		{
			if(Length < 16 )
			{
				//error!
				ret = 1;
			}
			else
			{
				// 16-byte header, the rest is the payload
				frameParser.setData(pData, 0);
				// A 24-byte reply gives an 8-byte payload copied from offset 16. A 16-byte reply
				// gives a null payload.
				int payloadLen = Length - 16;
				byte payload[] = null;
				if(payloadLen > 0)
				{
					payload = new byte[payloadLen];
					System.arraycopy(pData, 16, payload, 0, payloadLen);
				}

				// The message code is the IO control type read from the header, so the handler can
				// branch on the reply type.
				Message msg = uiHandler.obtainMessage(frameParser.getIOCtrlType());
				msg.arg1 = 0;

				msg.obj = payload;
				msg.sendToTarget();
				ret = 0;
			}
		}

		return ret;
	}

	@Override
	public int OnCallbackAVData(int type, byte[] pData, int Length, int pUserData)
	{
		int ret = -1;
		if(Length <= 0)/*error!,send some Msg to notify app!*/
		{
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = Length; // error code
			msg.arg2 = pUserData;
			msg.sendToTarget();
		}
		else
		{
			ret = 0;
			// Logs the first callback's channel once.
			if (!userDataLogged) {
				userDataLogged = true;
				Log.i("CamID", "DeviceLive did=" + devId + ", pUserData=" + pUserData);
				org.libsdl.util.c.a("CamID", "DeviceLive my userData=" + userData);
			}

			// Frames for other channels are dropped but still return 0.
			if(userData != pUserData) {
				return ret;
			}

			if (type == DCamAPI.DATATYPE_VIDEO) {
				videoQueue.put(pData, Length);
			} else if (type == DCamAPI.DATATYPE_AUDIO) {
				audioQueue.put(pData, Length);
			}
		}

		return ret;
	}

	@Override
	public int OnCallbackVData(byte Ch,byte[] pData, int Length, int pUserData)
	{
		int ret = -1;
		if(Length <= 0)/*error!,send some Msg to notify app!*/
		{
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = Length; // error code
			msg.arg2 = pUserData;
			msg.sendToTarget();
		}
		else
		{
			// Only the error path does any work. Valid data is acknowledged and ignored.
			ret = 0;
		}

		return ret;
	}


	/**
	 * Stops all three streams on the current handle without touching the thread fields.
	 * onNewIntent calls it before switching device.
	 */
	private void stopStreams() {
		if(sessionHandle >= 0) {
			camApi.TALVENO_LibStopVideo(sessionHandle);
			camApi.TALVENO_LibStopAudio(sessionHandle);

			camApi.TALVENO_LibStopSpeak(sessionHandle);
		}
	}

	protected View snapshotView;
	protected View remoteRecView;
	protected View speakView;
	protected View ctrlView;

	/**
	 * In mode 1, moveInfoImage is hidden while the secondary menu is open and shown while it is
	 * collapsed.
	 */
	int motionDetectMode = 0;
	int photoCount = 0;
	int delayMode = 0;

	@Override
	public void onWifiStatusChanged(final int netType, final int type) {
		// Any network change stops the connect-wait thread. Both arguments are unused.
		if(connectionThread != null) {
			connectionThread.stop();
		}
	}
}
