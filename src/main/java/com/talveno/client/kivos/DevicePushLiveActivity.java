/*
 * Shows one network camera's live stream and its remote controls. onCreate picks the camera record
 * from the intent extras, binds the views and registers this activity as camApi's data listener.
 * Each onResume connects the session and starts a reconnect worker, and onStop saves a snapshot
 * and stops the streams. Library callbacks put video and audio bytes into videoStream and
 * audioStream for the decoder and player threads, and post control replies to uiHandler. Decoded
 * bitmaps come back through onFrame to drawFrame. sessionHandle (-1 when none) and userData (the
 * channel) are shared by nearly every method.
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
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;

/**
 * Receives view clicks, camera library data callbacks and Wi-Fi status changes. The data callbacks
 * never touch views: they only fill the stream buffers or post messages to uiHandler.
 */
public class DevicePushLiveActivity extends Activity implements View.OnClickListener, IDataFromCam,
														 WifiCallback
{
	protected View mSpeedView;

	protected View mPowerView;

	protected View mFixedClearView;

	protected View mCleanerUpView;

	protected View mCleanerDownView;

	protected View mSnapshotView;
	
	protected View mRemoteRecView;
	
	protected View mSpeakView;
	
	protected View mCtrlView;
	
	protected TextView normalHdText;
	protected ResolutionMode mHdMode;
	
	private TextView mBtnBack;
	private TextView mTxtNodeName;

	private LayoutInflater mInflater;
	SeekBar brightnessBar;
	SeekBar contrastBar;

	TextView brightnessText;
	TextView contrastText;

	/**
	 * drawFrame returns at once while this is false, so frames that arrive before the surface can
	 * be drawn on are dropped.
	 */
	boolean isDisplayReady ;
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Camera record store. It supplies the library API, session handles, channels, the title font
	 * and updateCamera for the saved snapshot.
	 */
	CameraManager mDM;

	/**
	 * Record of the shown camera, read with the keys dev_id, dev_pwd, cam_name and product_type.
	 */
	Map mNode;

	WifiConnectionManager mWifiMgr;

	/**
	 * Device id of the camera on screen. onNewIntent compares against it to decide whether to
	 * switch cameras.
	 */
	String mIPCId;
	String mIPCPassword;

	/**
	 * Created in onResume only when null, and stopped and cleared in onStop, so at most one runs
	 * between a resume and a stop.
	 */
	private ReconnectTask2 mReconnectRunnable;

	/**
	 * Started once in onCreate. Any Wi-Fi status change stops it, and nothing here starts it
	 * again.
	 */
	private StatusWaiter mCallbackRunnable;

	private PopupWindow mChangeParameterPopupWindow;

	/**
	 * Stopped and cleared in onDestroy.
	 */
	StatusPoller mPollerRunnable;

	/**
	 * Door password keypad popup, built on first use by showDoorPasswordPopup and reused
	 * afterwards.
	 */
	PopupWindow mPopupWindow;

	/**
	 * Non-null only while isRedDotOn is true; showRedDot creates it and hideRedDot clears it.
	 */
	private Paint mRedPaint;
	
	MediaPlayer mMediaPlayer;

	protected SurfaceView mVideoView;

	/**
	 * Releases the player passed in and returns a new one already playing resId, with a completion
	 * listener attached. The caller must keep the returned reference, because the old one is
	 * released here.
	 */
	final MediaPlayer startMediaPlayer(MediaPlayer mediaPlayer, Context context, int resId)
	{
		if (null != mediaPlayer)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (null == mediaPlayer)
		{
			mediaPlayer = MediaPlayer.create(context, resId); //select music file
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener2(this));
		}
		return mediaPlayer;
		
	}

	/**
	 * Scales the whole bitmap (null source rect) into the view's drawing rect, then overlays the
	 * red dot and a stats line. For a 1280x720 view the dot is centered at (1220, 30) with radius
	 * 12, and the stats baseline is at 720 - 30 + 5 = 695, giving text such as "N=3, 512.00kbps,
	 * 25.00fps".
	 */
	private void drawFrame(Bitmap aBitmap)
	{
		if (isDisplayReady == false)
		{
			return;
		}
		
		int width = mVideoView.getWidth();
		int height = mVideoView.getHeight();
		int bmWidth = aBitmap.getWidth();
		int bmHeight = aBitmap.getHeight();

		// lockCanvas returns null while the surface isn't available. In that case the frame is
		// skipped and there is no canvas to unlock.
		Canvas canvas = mSurfaceHolder.lockCanvas();//获得Canvas对象
		if (canvas != null)
		{
			Rect rect = new Rect();
			mVideoView.getDrawingRect(rect);
			canvas.drawBitmap(aBitmap, null, rect, null);
			// The dot is drawn only when both flags are true. mRedPaint exists only while
			// isRedDotOn is true.
			if (isRedDotOn && isDrawingDot)
			{
				canvas.drawCircle(mVideoView.getWidth()-60, 30, 12, mRedPaint);
			}
			
			// The paint and formatter are created on the first drawn frame and reused for all
			// later frames.
			if (mPaintFramInfo == null)
			{
				mPaintFramInfo = new Paint();
				mPaintFramInfo.setTextSize(18);
				mPaintFramInfo.setColor(Color.WHITE);
			}
			if (mDecimalFormat == null)
			{
				mDecimalFormat = new DecimalFormat();
				mDecimalFormat.applyPattern("0.00");
			}
			if (null != mVideoThread)
			{
				// N is the number of items the decoder still holds queued.
				int remain = mVideoThread.getQueued();
				String strKBPS = mDecimalFormat.format(kbps);
				String strFPS = mDecimalFormat.format(fps);
				
				int y = mVideoView.getHeight()-30;
				String statsText = new StringBuilder().append("N=").append(remain).append(", ").append(strKBPS)
						.append("kbps,  ").append(strFPS).append("fps").toString();
				canvas.drawText(statsText, 30, y+5, mPaintFramInfo);//在Canvas上绘制文字
			}
			
			 //将图像渲染到SurfaceView  
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
		
	}

	/**
	 * Shows or hides the motion controls that fit mProductType, where hidden is the mBHideCtrl
	 * flag. Type 1 uses the head and body pads with 16 px margins. Type 2 uses the cleaner, body
	 * and up/down groups with 30 px margins. Types 3 and 100 keep the open-door view gone either
	 * way, and 100 also gives the speak button the alarm background. Any other value changes
	 * nothing.
	 */
	void applyProductLayout(boolean hidden)
	{
		if (mProductType == 1)
		{
			if (!hidden)
			{
				// The margins are written into the existing LayoutParams objects. The visibility
				// changes that follow request the layout pass that applies them.
				RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) mHeadCtrl.getLayoutParams();
				headParams.leftMargin =16;
				RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) mBodyCtrl.getLayoutParams();
				bodyParams.rightMargin =16;
				mHeadCtrl.setVisibility(View.VISIBLE);
				mBodyCtrl.setVisibility(View.VISIBLE);
				mOpenDoorView.setVisibility(View.GONE);
			} else
			{
				mHeadCtrl.setVisibility(View.GONE);
				mBodyCtrl.setVisibility(View.GONE);
				mOpenDoorView.setVisibility(View.GONE);
			}
		} else if (mProductType == 2)
		{
			if (!hidden)
			{
				RelativeLayout.LayoutParams upDownParams = (RelativeLayout.LayoutParams) mCleanerUpDownLayout.getLayoutParams();
				upDownParams.leftMargin =30;
				RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) mBodyCtrl.getLayoutParams();
				bodyParams.rightMargin =30;
				mCleanerLayout.setVisibility(View.VISIBLE);
				mBodyCtrl.setVisibility(View.VISIBLE);
				mCleanerUpDownLayout.setVisibility(View.VISIBLE);
			} else
			{
				mCleanerLayout.setVisibility(View.GONE);
				mBodyCtrl.setVisibility(View.GONE);
				mCleanerUpDownLayout.setVisibility(View.GONE);
			}
		} else if (mProductType == 3)
		{
			if (!hidden)
			{
				mOpenDoorView.setVisibility(View.GONE);
			} else
			{
				mOpenDoorView.setVisibility(View.GONE);
			}
		} else if (mProductType == 100)
		{
			mSpeakView.setBackgroundResource(R.drawable.button_alarm_selector);
			if (!hidden)
			{
				mOpenDoorView.setVisibility(View.GONE);
			} else
			{
				mOpenDoorView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs BlinkTimerTask2 once a second after a one-second delay, on the Timer's own background
	 * thread. onDestroy cancels the timer.
	 */
	private void startClock()
	{
		mClockTimer = new Timer();
		BlinkTimerTask2 task = new BlinkTimerTask2(this);
		mClockTimer.schedule(task, 1000, 1000);
	}

	/**
	 * Must run after setContentView. The group views are looked up first because the buttons are
	 * then searched inside them.
	 */
	private void bindViews()
	{
		mVideoView = (SurfaceView) findViewById(R.id.video_view);
		mSurfaceHolder = mVideoView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		
		mSecMenu = (RelativeLayout) findViewById(R.id.sec_menu);

		mTxtHint = (TextView) findViewById(R.id.text_hint);

		mHeadCtrl = (ViewGroup) findViewById(R.id.head_ctrl);
		mBodyCtrl = (ViewGroup) findViewById(R.id.body_ctrl);
		mOpenDoorView = findViewById(R.id.open_door);
		mCleanerLayout = (ViewGroup) findViewById(R.id.cleaner_layout);
		mCleanerUpDownLayout = (ViewGroup) findViewById(R.id.cleaner_up_down_ly);

		mOpenDoorView.setOnClickListener(mClickListener);
		mOpenDoorView.setVisibility(View.GONE);
		
		mLeftView = mHeadCtrl.findViewById(R.id.left);
		mRightView = mHeadCtrl.findViewById(R.id.right);
		mUpView = mHeadCtrl.findViewById(R.id.up);
		mDownView = mHeadCtrl.findViewById(R.id.down);
		
		mTnLeftView = mBodyCtrl.findViewById(R.id.tnleft);
		mTnRightView = mBodyCtrl.findViewById(R.id.tnright);
		mForwardView = mBodyCtrl.findViewById(R.id.forward);
		mBackwardView = mBodyCtrl.findViewById(R.id.backward);
		
		mAutoCleanView = mCleanerLayout.findViewById(R.id.auto_clean);
		mChargeView = mCleanerLayout.findViewById(R.id.charge);
		mSpeedView = mCleanerLayout.findViewById(R.id.speed);
		mPowerView = mCleanerLayout.findViewById(R.id.power);
		mFixedClearView = mCleanerLayout.findViewById(R.id.fixed_clear);
		
		mCleanerUpView = mCleanerUpDownLayout.findViewById(R.id.cleaner_up);
		mCleanerDownView = mCleanerUpDownLayout.findViewById(R.id.cleaner_down);

		// One touch listener serves every head, body and cleaner button.
		mLeftView.setOnTouchListener(mTouchListener);
		mRightView.setOnTouchListener(mTouchListener);
		mUpView.setOnTouchListener(mTouchListener);
		mDownView.setOnTouchListener(mTouchListener);

		mTnLeftView.setOnTouchListener(mTouchListener);
		mTnRightView.setOnTouchListener(mTouchListener);
		mForwardView.setOnTouchListener(mTouchListener);
		mBackwardView.setOnTouchListener(mTouchListener);

		mAutoCleanView.setOnTouchListener(mTouchListener);
		mChargeView.setOnTouchListener(mTouchListener);
		mSpeedView.setOnTouchListener(mTouchListener);
		mPowerView.setOnTouchListener(mTouchListener);
		mFixedClearView.setOnTouchListener(mTouchListener);
		
		mCleanerUpView.setOnTouchListener(mTouchListener);
		mCleanerDownView.setOnTouchListener(mTouchListener);
		
		mSnapshotView = findViewById(R.id.snapshot);
		mRemoteRecView = findViewById(R.id.remote_rec);
		mSpeakView = findViewById(R.id.speak);
		
		mCtrlView = findViewById(R.id.ctrl);
		
		normalHdText = (TextView) findViewById(R.id.normal_hd);

		mVideoView.setOnClickListener(this);
		mSnapshotView.setOnClickListener(this);
		mRemoteRecView.setOnClickListener(this);

		// Photo, remote video, lock and mobile buttons go to LiveButtonListener, while
		// landsButton, speak and ctrl are handled by onClick here.
		View.OnClickListener buttonListener = new LiveButtonListener(this);
		
		photoButton = (Button) findViewById(R.id.photo);
		remoteVideoButton = (Button) findViewById(R.id.remote_video);
		openLockButton = (Button) findViewById(R.id.open_suo);
		landsButton = (Button) findViewById(R.id.lands);
		normalMobileButton = (Button) findViewById(R.id.normal_mobile);

		photoButton.setOnClickListener(buttonListener);
		remoteVideoButton.setOnClickListener(buttonListener);
		openLockButton.setOnClickListener(buttonListener);
		landsButton.setOnClickListener(this);
		normalMobileButton.setOnClickListener(buttonListener);

		mSpeakView.setOnClickListener(this);
		mCtrlView.setOnClickListener(this);

		// Queued on the UI message queue, so VideoViewResizer runs after onCreate returns instead
		// of during it.
		findViewById(R.id.video_layout).post(new VideoViewResizer(this));
	}

	/**
	 * The reference is kept so onWifiStatusChanged can stop the waiter.
	 */
	private void startCallbackThread()
	{
		mCallbackRunnable = new StatusWaiter(this);
		new Thread(mCallbackRunnable).start();
	}

	/**
	 * Stops video, audio and talk at the library for the current session without touching the
	 * local decoder or player threads. onNewIntent calls it before sessionHandle is replaced.
	 */
	private void stopAllStreams()
	{
		if (sessionHandle >= 0)
		{
			camApi.TALVENO_LibStopVideo(sessionHandle);
			camApi.TALVENO_LibStopAudio(sessionHandle);
			camApi.TALVENO_LibStopSpeak(sessionHandle);
		}
	}

	/**
	 * Saves the latest frame as PNG bytes under "snapshot1" in the camera record. It uses the
	 * decoder's current bitmap, or lastBitmap when that is null. It returns false when no decoder
	 * is active or neither bitmap exists. PNG is lossless, so the quality 90 has no effect. onStop
	 * calls it before stopVideo, because stopVideo drops the decoder.
	 */
	private boolean saveSnapshot()
	{
		boolean result = false;
		if (null != mVideoThread && mVideoThread.isActive())
		{
			Bitmap bitmap = mVideoThread.getBitmap();
			if (bitmap == null)
			{
				bitmap = lastBitmap;
			}
			if (null != bitmap)
			{
				ByteArrayOutputStream ops = new ByteArrayOutputStream();
				if (ops != null)
				{
					try
					{
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, ops);
						ops.flush();
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				byte[] buff = ops.toByteArray();
				ContentValues value = new ContentValues();
				value.put("snapshot1", buff);
				mDM.updateCamera(value, mIPCId);
				try
				{
					ops.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns local time as yyyyMMdd_HHmmss, always in 24-hour form. The 12/24 system setting is
	 * only printed. Calendar months start at 0, so 1 is added, and 9:05:03 pm ends in "_210503".
	 */
	final String currentTimestamp()
	{
		  String timeFormat = Settings.System.getString(getContentResolver(),
		    Settings.System.TIME_12_24);
		  if (timeFormat != null)
		  {
		    if (timeFormat.equals("24"))
		    {
		      System.out.println("---------24");
		    } else
		    {
		      System.out.println("---------12");
		    }
		  }
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		return String.format("%04d%02d%02d_%02d%02d%02d",
				year, month, day, hour, minute, second);
	}

	private View.OnClickListener unusedPlaceholderGuard = null;

	protected View mOpenDoorView;
    private RelativeLayout mSecMenu = null;
	Button photoButton = null ;
	Button remoteVideoButton = null ;
	Button openLockButton = null ;
	Button landsButton = null ;
	Button normalMobileButton = null ;
	
	ImageView moveInfoImage = null ;
	/**
	 * Index into mDM's camera list (-1 by default). For a favorite it is the favorite's index.
	 */
	int positionOfData = -1;
	
	private Timer mClockTimer = null;
	boolean isDrawingDot = false;
	private boolean isResumed = false;
	private PopupWindow mPopupWindow1 = null;

	protected Bitmap lastBitmap = null;
	private boolean isFlatCtrl = false;
	
	/**
	 * Builds the keypad popup once and shows it 270 px below the top of the window, centered
	 * horizontally. Each of the twelve key layouts sends its click to onClick, which edits
	 * mPasswordCopy. Calling it while the popup is already showing does nothing.
	 */
	final void showDoorPasswordPopup()
	{
		if (mInflater == null)
		{
			mInflater = LayoutInflater.from(this);
		}
		if (mPopupWindow == null)
		{
			View contentView = mInflater.inflate(R.layout.open_door_pwd, null);
			mPopupWindow = new PopupWindow(this);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xffffff));
			mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setContentView(contentView);
			
			mPasswordEditText = (EditText)contentView.findViewById(R.id.open_door_mima);
			
			key1Layout = (RelativeLayout)contentView.findViewById(R.id.enter_1);
			key2Layout = (RelativeLayout)contentView.findViewById(R.id.enter_2);
			key3Layout = (RelativeLayout)contentView.findViewById(R.id.enter_3);
			key4Layout = (RelativeLayout)contentView.findViewById(R.id.enter_4);
			key5Layout = (RelativeLayout)contentView.findViewById(R.id.enter_5);
			key6Layout = (RelativeLayout)contentView.findViewById(R.id.enter_6);
			key7Layout = (RelativeLayout)contentView.findViewById(R.id.enter_7);
			key8Layout = (RelativeLayout)contentView.findViewById(R.id.enter_8);
			key9Layout = (RelativeLayout)contentView.findViewById(R.id.enter_9);
			key10Layout = (RelativeLayout)contentView.findViewById(R.id.enter_10);
			key11Layout = (RelativeLayout)contentView.findViewById(R.id.enter_11);
			key0Layout = (RelativeLayout)contentView.findViewById(R.id.enter_0);
			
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


			mPasswordEditText.addTextChangedListener(new PasswordTextWatcher(this));
		}
		if (!mPopupWindow.isShowing())
		{
			mPopupWindow.showAtLocation(mVideoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 270);
		}
	}

	/**
	 * Calling it again while the dot is on does not create a new paint.
	 */
	final void showRedDot()
	{
		if (!isRedDotOn)
		{
			isRedDotOn = true;
			mRedPaint = new Paint();
			mRedPaint.setColor(Color.RED);
		}
	}

	final void hideRedDot()
	{
		isRedDotOn = false;
		mRedPaint = null;
	}

	/**
	 * Takes the product type from the camera record. A value that is present and not -1 is stored,
	 * and for types 1, 2 and 3 the matching layout is applied. Otherwise the type is requested
	 * from the device when a session exists. The type 100 check runs afterwards, so it holds for a
	 * 100 just read or stored earlier, and it requests the alarm audio flags.
	 */
	final void applyProductType()
	{
		Integer devType = (Integer) mNode.get("dev_type");
		Integer productType = (Integer) mNode.get("product_type");
		if (productType != null && -1 != productType.intValue())
		{
			mProductType = productType;
			if (mProductType == 1)
			{
				// Types 1 and 2 show their motion controls (mBHideCtrl false), and type 3 hides
				// them. The flag is passed on as the hidden argument.
				mBHideCtrl = false;
				applyProductLayout(mBHideCtrl);
			} else if (mProductType == 2)
			{
				mBHideCtrl = false;
				applyProductLayout(mBHideCtrl);
			} else if (mProductType == 3)
			{
				mBHideCtrl = true;
				applyProductLayout(mBHideCtrl);
			}
		} else if (sessionHandle >= 0)
		{
			camApi.TALVENO_LiBGetEtc2(sessionHandle);
		}
		if (mProductType == 100)
		{
			camApi.TALVENO_LiBGetAlarmAudioFlags(sessionHandle);
		}
	}

	private RelativeLayout key1Layout =null;
	private RelativeLayout key2Layout =null;
	private RelativeLayout key3Layout =null;
	private RelativeLayout key4Layout =null;
	private RelativeLayout key5Layout =null;
	private RelativeLayout key6Layout =null;
	private RelativeLayout key7Layout =null;
	private RelativeLayout key8Layout =null;
	private RelativeLayout key9Layout =null;
	private RelativeLayout key10Layout =null;
	private RelativeLayout key11Layout =null;
	private RelativeLayout key0Layout =null;

	/**
	 * Shows mPasswordCopy, which holds up to four digits and stays null until the first key press.
	 */
	EditText mPasswordEditText = null;
	String mPasswordCopy = null;
	/**
	 * Defaults used until device values are known.
	 */
	int brightness = 30;
	int contrast = 30;	
	int deviceBrightness = 30;	
    int deviceContrast = 30;	 

	/**
	 * One listener is shared by the brightness and contrast bars.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new BrightnessContrastListener(this);

	/**
	 * Set on the first non-empty AV callback and only used to log the camera and channel once.
	 */
	boolean isVideoStarted = false;

	/**
	 * Rates that drawFrame prints with two decimals.
	 */
	protected double fps = 0.0;
	protected double kbps = 0.0;

	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceStateListener(this);

	private Bitmap[] frameBuffers = new Bitmap[5];
	private int frameIndex = 0;
	private Matrix frameMatrix = new Matrix();
	
	private boolean isRedDotOn = false;

	private Paint mPaintFramInfo = null;
	DecimalFormat mDecimalFormat = null;
	/**
	 * When this is 1, moveInfoImage is shown whenever the secondary menu is hidden, and hidden
	 * whenever the menu is shown.
	 */
	int motionDetectMode = 0;

	int photoCount = 0;
	int delayMode = 0;

	protected View mLeftView;

	protected View mRightView;

	protected View mUpView;

	protected View mDownView;

	protected View mTnLeftView;

	protected View mTnRightView;

	protected View mForwardView;

	protected View mBackwardView;

	protected View mAutoCleanView;

	protected View mChargeView;

	protected DCamAPI camApi = null;
	/**
	 * One parser is reused for every IO packet. It reads the header from offset 0 of the data.
	 */
	private st_IODataInfo mFrameParser = new st_IODataInfo();

	/**
	 * -1 means no open session. The stream and control methods check for >= 0 before calling the
	 * library.
	 */
	protected int sessionHandle = -1;
	/**
	 * Channel of the current camera. Callbacks with a different pUserData are ignored.
	 * connectDevice sets it from mDM.getChannel.
	 */
	protected int userData = -1;

	protected TextView mTxtHint;

	protected boolean mIsFavorite = false;
	/**
	 * Filled by OnCallbackAVData and drained by the player and decoder threads.
	 */
	protected FrameBuffer audioStream = new FrameBuffer();

	protected FrameBuffer videoStream = new FrameBuffer();

	protected VideoDecoder2 mVideoThread = null;

	protected AudioPlayer2 mAudioThread = null;

	protected AudioRecorder2 mSoundThread = null;

	/**
	 * Stays -1 until applyProductType stores a type read from the record.
	 */
	int mProductType = -1;
	protected ViewGroup mHeadCtrl;
	protected ViewGroup mBodyCtrl;

	protected ViewGroup mCleanerLayout;
	protected ViewGroup mCleanerUpDownLayout;

	/**
	 * True while the secondary menu is hidden. applyProductType also passes it to
	 * applyProductLayout as the hidden flag.
	 */
	boolean mBHideCtrl = false;
	protected boolean recording = false;
	
	protected boolean isSpeaking = false;
	/**
	 * Chooses which resolution request a tap on normalHdText sends.
	 */
	protected boolean isNormalMode =true;
	
	boolean alarmAudioOn = false;

	/**
	 * Every library callback reports through here. Message 2 carries a failing length in arg1 and
	 * the channel in arg2.
	 */
	protected Handler uiHandler = new LiveMessageHandler(this);

	/**
	 * A length of zero or less posts message 2 and returns -1. For example, length 0 on channel 3
	 * gives arg1 0 and arg2 3. Any positive length returns 0, but bytes are kept only when the
	 * channel matches and the type is video or audio.
	 */
	@Override
	public int OnCallbackAVData(int type, byte[] data, int length, int pUserData)
	{
		int result;
		if (length <= 0)
		{
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = length;
			msg.arg2 = pUserData;
			msg.sendToTarget();
			result = -1;
		} else
		{
			if (!isVideoStarted)
			{
				isVideoStarted = true;
				Log.i("CamID", "DeviceLive did=" + mIPCId + ", pUserData=" + pUserData);
				org.libsdl.util.c.a("CamID", "DeviceLive my userData=" + userData);
			}
			if (userData == pUserData)
			{
				if (type == DCamAPI.DATATYPE_VIDEO)
				{
					videoStream.put(data, length);
				} else if (type == DCamAPI.DATATYPE_AUDIO)
				{
					audioStream.put(data, length);
				}
			}
			result = 0;
		}
		return result;
	}

	/**
	 * Returns -1 for a failing length or another channel, 1 for a packet shorter than its 16-byte
	 * header, and 0 once posted. For example, a 24-byte packet posts an 8-byte payload copied from
	 * offset 16. A packet of exactly 16 bytes posts a null payload. The message code is the
	 * control type read from the header.
	 */
	@Override
	public int OnCallbackIOData(byte[] data, int length, int pUserData)
	{
		int result = -1;
		if (length <= 0)
		{
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = length;
			msg.arg2 = pUserData;
			msg.sendToTarget();
		} else if (userData == pUserData)
		{
			// the first 16 bytes are the command header, the rest is the payload
			if (length < 16)
			{
				result = 1;
			} else
			{
				mFrameParser.setData(data, 0);
				int payloadLength = length - 16;
				byte[] payload = null;
				if (payloadLength > 0)
				{
					payload = new byte[payloadLength];
					System.arraycopy(data, 16, payload, 0, payloadLength);
				}
				Message msg = uiHandler.obtainMessage(mFrameParser.getIOCtrlType());
				msg.arg1 = 0;
				msg.obj = payload;
				msg.sendToTarget();
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Only failures are reported. Positive-length data is accepted and dropped.
	 */
	@Override
	public int OnCallbackVData(byte format, byte[] data, int length, int pUserData)
	{
		int result;
		if (length <= 0)
		{
			Message msg = uiHandler.obtainMessage(2);
			msg.arg1 = length;
			msg.arg2 = pUserData;
			msg.sendToTarget();
			result = -1;
		} else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Points the library at this session and opens video. A new decoder thread is started only
	 * when the open returned a positive value and no decoder is active, so repeated calls don't
	 * start a second one.
	 */
	protected void startVideo()
	{
		if (sessionHandle >= 0)
		{
			camApi.TALVENO_LibSethandle(sessionHandle);
			int result = camApi.TALVENO_LibOpenVideo(sessionHandle);
			if ((mVideoThread == null || !mVideoThread.isActive()) && result > 0)
			{
				mVideoThread = new VideoDecoder2(this);
				new Thread(mVideoThread).start();
			}
		}
	}

	/**
	 * state and extra are not examined: any change stops the status waiter.
	 */
	@Override
	public void onWifiStatusChanged(int state, int extra)
	{
		if (mCallbackRunnable != null)
		{
			mCallbackRunnable.stop();
		}
	}

	/**
	 * index is ignored; every frame is drawn as it arrives.
	 */
	protected void onFrame(Bitmap bitmap, int index)
	{
		drawFrame(bitmap);
	}

	/**
	 * With an open session it only refreshes the channel and posts message 5 at once. Otherwise
	 * ConnectDeviceTask2 opens the connection on a new thread. onResume calls it on every resume.
	 */
	protected void connectDevice(String did, String password)
	{
		if (sessionHandle >= 0)
		{
			userData = mDM.getChannel(did);
			uiHandler.sendEmptyMessage(5);
		} else
		{
			new Thread(new ConnectDeviceTask2(this, did, password)).start();
		}
	}

	/**
	 * Stops the library stream first, then the decoder thread, and drops the reference so
	 * startVideo can create a fresh decoder. With no session nothing is stopped.
	 */
	protected void stopVideo()
	{
		if (sessionHandle >= 0)
		{
			camApi.TALVENO_LibStopVideo(sessionHandle);
			if (mVideoThread != null)
			{
				mVideoThread.stop();
				mVideoThread = null;
				System.gc();
			}
			mVideoThread = null;
		}
	}

	

	/**
	 * Same pattern as startVideo: a new player thread starts only when the open succeeded and no
	 * player is running. It does not set the library handle.
	 */
	protected void startAudio()
	{
		if (sessionHandle >= 0)
		{
			int result = camApi.TALVENO_LibOpenAudio(sessionHandle);
			if (mAudioThread == null || !mAudioThread.isRunning())
			{
				if (result > 0)
				{
					mAudioThread = new AudioPlayer2(this);
					new Thread(mAudioThread).start();
				}
			}
		}
	}

	/**
	 * Stops the library audio, then the player thread, and clears it so startAudio can start a new
	 * one.
	 */
	protected void stopAudio()
	{
		if (sessionHandle >= 0)
		{
			camApi.TALVENO_LibStopAudio(sessionHandle);
			if (mAudioThread != null)
			{
				mAudioThread.stop();
				mAudioThread = null;
			}
		}
	}

	/**
	 * Only asks the library to start talk; no local thread is created here.
	 */
	protected void startSpeak()
	{
		if (sessionHandle >= 0)
		{
			camApi.TALVENO_LibStartSpeak(sessionHandle, (short) 0);
		}
	}

	/**
	 * Acts only when a session and a recorder thread both exist. It then stops the library talk
	 * and the thread and clears the reference.
	 */
	protected void stopSpeak()
	{
		if (sessionHandle >= 0)
		{
			if (mSoundThread != null)
			{
				camApi.TALVENO_LibStopSpeak(sessionHandle);
				mSoundThread.stop();
				mSoundThread = null;
			}
		}
	}

	/**
	 * Shared by all motion and cleaner buttons wired in bindViews.
	 */
	View.OnTouchListener mTouchListener = new PtzTouchListener2(this);

	View.OnClickListener mClickListener = new PtzClickListener2(this);

	/**
	 * Toggled by menu item 0, which enables or disables four controls together.
	 */
	private boolean controlsEnabled = true;
	
	/**
	 * Turns off the looping alarm on every path that closes the activity, including the back
	 * button and a doorbell launch with no matching camera.
	 */
	@Override
	public void finish()
	{
		if (mDM != null)
		{
			mDM.setLoopAlarm(false);
		}
		super.finish();
		
	}

	/**
	 * Chooses the action by comparing view identity. Snapshot, record, resolution and speak first
	 * collapse an open secondary menu, the same way the ctrl toggle closes it. Each action needs
	 * an open session.
	 */
	@Override
	public void onClick(View v)
	{
		if (mSnapshotView == v)
		{
			if (sessionHandle >= 0)
			{
				if (!mBHideCtrl)
				{
					mBHideCtrl = true;
					mSecMenu.setVisibility(View.INVISIBLE);
					mCtrlView.setBackgroundResource(R.drawable.control_normal);
					if (motionDetectMode == 1)
					{
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
				// The screenshot runs on its own thread, not on the UI thread.
				new Thread(new ScreenshotTask(this)).start();
			}
	
		} else if (mRemoteRecView == v)
		{
			if (sessionHandle >= 0)
			{
				if (!mBHideCtrl)
				{
					mBHideCtrl = true;
					mSecMenu.setVisibility(View.INVISIBLE);
					mCtrlView.setBackgroundResource(R.drawable.control_normal);
					if (motionDetectMode == 1)
					{
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
				// Recording is started only when the recording flag is false; the flag is not
				// changed here.
				if (!recording)
				{
					camApi.TALVENO_LiBStartRecord(sessionHandle);
				}
			}
		} else if (mCtrlView == v)
		{
	
			mBHideCtrl = !mBHideCtrl;
			if (!mBHideCtrl)
			{
				mCtrlView.setBackgroundResource(R.drawable.control_pressed);
				mSecMenu.setVisibility(View.VISIBLE);
				if (motionDetectMode == 1)
				{
					moveInfoImage.setVisibility(View.GONE);
				}
			} else
			{
				mCtrlView.setBackgroundResource(R.drawable.control_normal);
				mSecMenu.setVisibility(View.INVISIBLE);
				if (motionDetectMode == 1)
				{
					moveInfoImage.setVisibility(View.VISIBLE);
				}
			}
		} else if (normalHdText == v)
		{
			if (sessionHandle >= 0)
			{
				if (!mBHideCtrl)
				{
					mBHideCtrl = true;
					mSecMenu.setVisibility(View.INVISIBLE);
					mCtrlView.setBackgroundResource(R.drawable.control_normal);
					if (motionDetectMode == 1)
					{
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
				// mHdMode records which change was requested; isNormalMode is not changed here.
				// Only bytes 0 and 4 of the 16-byte array are set, and they go out as the first
				// two parameters with the rest zero.
				if(isNormalMode)
				{
					mHdMode = ResolutionMode.SET_TO_HD;
					byte[] setparam = new byte[16];
					java.util.Arrays.fill(setparam, (byte) 0);
					setparam[0] = 2;
					setparam[4] = 2;
					camApi.TALVENO_LiBSetDevParameter(sessionHandle,setparam[0], setparam[4], (byte) 0,(byte) 0, (byte) 0, (byte) 0);
				
				}
				else
				{
				mHdMode = ResolutionMode.SET_TO_NORMAL;
				byte[] setparam = new byte[16];
				java.util.Arrays.fill(setparam, (byte) 0);
				setparam[0] = 2;
				setparam[4] = 1;
				camApi.TALVENO_LiBSetDevParameter(sessionHandle,setparam[0], setparam[4], (byte) 0,(byte) 0, (byte) 0, (byte) 0);
				}
			}
		} else if (mBtnBack == v)
		{
			mDM.setLoopAlarm(false);
			finish();
		} else if (landsButton == v)
		{
			// 这里可以设置亮度和对比度,使用Popupwindow实现
		
			if (sessionHandle >= 0)
			{
				// The popup and its seek bars are built once. The device parameter request is sent
				// only on that first build, not on each showing.
				if (mChangeParameterPopupWindow == null)
				{
					View contentView = LayoutInflater.from(this).inflate(R.layout.change_parameter_popupwindow,
																		 null);
					brightnessBar = (SeekBar) contentView.findViewById(R.id.bar_brightness);
					brightnessBar.setOnSeekBarChangeListener(seekBarListener);
					contrastBar = (SeekBar) contentView.findViewById(R.id.bar_contrast);
					contrastBar.setOnSeekBarChangeListener(seekBarListener);
		
					brightnessText = (TextView) contentView.findViewById(R.id.brightnessTxt);
					contrastText = (TextView) contentView.findViewById(R.id.contrastTxt);
					// 读取设备当前的亮度和对比度的状态
					if (sessionHandle >= 0)
					{
						byte[] setparam = new byte[8];
						java.util.Arrays.fill(setparam, (byte) 0);
						setparam[0] = 24;
						camApi.TALVENO_LiBGetDevParameter(sessionHandle, setparam[0]);
					}
		
					// The popup takes 5/8 of the video width and 5/12 of its height, so a 1280x720
					// view gives 800x300.
					int width = mVideoView.getWidth() * 5 / 8;
					int height = mVideoView.getHeight() * 5 / 12;
					mChangeParameterPopupWindow = new PopupWindow(this);
					mChangeParameterPopupWindow.setWidth(width);
		
					mChangeParameterPopupWindow.setHeight(height);
					mChangeParameterPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mChangeParameterPopupWindow.setFocusable(true);
		
					mChangeParameterPopupWindow.setTouchable(true);
					mChangeParameterPopupWindow.setOutsideTouchable(true);
					mChangeParameterPopupWindow.setContentView(contentView);
		
				}
				if (mChangeParameterPopupWindow.isShowing())
				{
					mChangeParameterPopupWindow.dismiss();
				} else
				{
					// The popup is placed below the title bar. For a 720 px tall video, 720*7/12/2
					// = 210, so with a 96 px title bar the offset is 306. Tapping again dismisses
					// a popup that is showing.
					int offsetY = mVideoView.getHeight() * 7 / 12 / 2;
					View titleBar = (View) mTxtNodeName.getParent();
					int height = titleBar.getHeight();
					offsetY = height + offsetY;
					mChangeParameterPopupWindow.showAtLocation(mVideoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
															   offsetY);
				}
			}
			
		} else if (mSpeakView == v)
		{
			// The looping alarm is silenced on every speak tap, even without a session.
			mDM.setLoopAlarm(false);
			if (sessionHandle >= 0)
			{
				if (!mBHideCtrl)
				{
					mBHideCtrl = true;
					mCtrlView.setBackgroundResource(R.drawable.control_normal);
					mSecMenu.setVisibility(View.INVISIBLE);
					if (motionDetectMode == 1)
					{
						moveInfoImage.setVisibility(View.VISIBLE);
					}
				}
	
				// For type 100 the button toggles the alarm sound: it sends 1 while alarmAudioOn
				// is false and 0 while it is true, and does not change alarmAudioOn itself. Other
				// types toggle two-way talk and the button background.
				if (mProductType == 100)
				{
					android.util.Log.e("e", "send set alarm ............");
					byte[] setparam = new byte[8];
					java.util.Arrays.fill(setparam, (byte) 0);
					if (!alarmAudioOn)
					{
						setparam[0] = 1;
					} else
					{
						setparam[0] = 0;
					}
					camApi.TALVENO_LiBSetAlarmAudioFlags(sessionHandle, setparam[0]);
				} else
				{
					if (isSpeaking)
					{					
						this.stopSpeak();
						mSpeakView.setBackgroundResource(R.drawable.speak_normal);
						isSpeaking = false;
					} else
					{
						this.startSpeak();
						mSpeakView.setBackgroundResource(R.drawable.speak_pressed);
						isSpeaking = true;
					}
				}
		
			}			
		} else if (v == key0Layout)
		{
			// Digit keys start the string or append to it up to four digits, so "12" plus key 3
			// gives "123", and presses at "1234" are ignored. Appending an int to a String adds
			// its decimal digit.
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "0";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 0;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key1Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "1";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 1;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key2Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "2";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 2;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key3Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "3";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 3;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key4Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "4";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 4;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key5Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "5";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 5;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
			mPasswordEditText.setText(mPasswordCopy);
		} else if (v == key6Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "6";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 6;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key7Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "7";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 7;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key8Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "8";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 8;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key9Layout)
		{
			if (mPasswordCopy == null)
			{
				mPasswordCopy = "9";
				mPasswordEditText.setText(mPasswordCopy);
			} else
			{
				if (mPasswordCopy.length() < 4)
				{
					mPasswordCopy += 9;
					mPasswordEditText.setText(mPasswordCopy);
				}
			}
		} else if (v == key10Layout)
		{
		} else if (v == key11Layout)
		{
			// Backspace removes the last digit ("123" becomes "12"). With no digits left the field
			// is simply set empty.
			if (mPasswordCopy == null)
			{
				mPasswordEditText.setText("");// 当字符串为空时还退字符,将出现空指针异常
			} else
			{
				// 当密码的长度大于0时
				if (mPasswordCopy.length() > 0)
				{
					// 去掉最后一个字符
					mPasswordCopy = mPasswordCopy.substring(0,
															mPasswordCopy.length() - 1);
					mPasswordEditText.setText(mPasswordCopy);
				} else
				{
					mPasswordEditText.setText("");
				}
			}
		}

	}

	/**
	 * Window features must be requested before setContentView. The record is found from the
	 * favorite flag, a doorbell position or a plain position. Only the favorite path points the
	 * library at the found session. A doorbell launch whose position has no camera closes at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The static flag is cleared as it is read, so only this launch gets the lock-screen and
		// wake flags.
		if (ByteUtils.openedByDoorbell)
		{
			ByteUtils.openedByDoorbell = false;
			// wake the device and show the live view above the lock screen
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		setContentView(R.layout.device_live);

		// mDM must exist before the font, the API and the camera records are read from it.
		mDM = CameraManager.getInstance(getApplicationContext());
		
		findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
		
		mBtnBack =(TextView) findViewById(R.id.btn1);
		mTxtNodeName =(TextView) findViewById(R.id.title);
		mBtnBack.setBackgroundResource(R.drawable.button_back_selector);
		mTxtNodeName.setTypeface(mDM.getFont());
		mTxtNodeName.setText("---");
		mBtnBack.setOnClickListener(this);
		moveInfoImage = (ImageView) findViewById(R.id.move_info);

		mWifiMgr = WifiConnectionManager.getInstance(getApplicationContext());
		mWifiMgr.addCallback(this);
		// Registered here and removed in onDestroy, so callbacks reach this activity only while it
		// exists.
		camApi = mDM.getApi();
		camApi.regIDataListener(this);
		bindViews();
		startCallbackThread();
	
		mIsFavorite = getIntent().getBooleanExtra("isFavorite", false);
	
		if (mIsFavorite)
		{
			// The favorite record and its index come from mDM instead of the intent.
			Map node = mDM.getFavoriteCamera();
			positionOfData = mDM.getFavoriteIndex();
			mIPCId = (String) node.get("dev_id");
			mIPCPassword = (String) node.get("dev_pwd");
			int session = mDM.getHandle(mIPCId);
			if (session >= 0)
			{
				sessionHandle = session;
				camApi.TALVENO_LibSethandle(sessionHandle);
			}
			mNode = node;
	
			String name = (String) node.get("cam_name");
			String title = String.format(getString(R.string.live), name);
			mTxtNodeName.setText(title);
		} else if (getIntent().getBooleanExtra("isByDoorbell", false))
		{
			int position = getIntent().getIntExtra("position_of_data", -1);
			positionOfData = position;
			Map node = mDM.getCamera(position);
			// A doorbell intent can name a position that has no camera record; in that case the
			// activity closes.
			if (node == null)
			{
				finish();
				return;
			}
			mIPCId = (String) node.get("dev_id");
			mIPCPassword = (String) node.get("dev_pwd");
			int session = mDM.getHandle(mIPCId);
			if (session >= 0)
			{
				sessionHandle = session;
			}
			mNode = node;
	
			String name = (String) node.get("cam_name");
			String title = String.format(getString(R.string.live), name);
			mTxtNodeName.setText(title);
		} else
		{
			int position = getIntent().getIntExtra("position_of_data", -1);
			positionOfData = position;
			Map node = mDM.getCamera(position);
			mIPCId = (String) node.get("dev_id");
			mIPCPassword = (String) node.get("dev_pwd");
			int session = mDM.getHandle(mIPCId);
			if (session >= 0)
			{
				sessionHandle = session;
			}
			mNode = node;
	
			String name = (String) node.get("cam_name");
			String title = String.format(getString(R.string.live), name);
			mTxtNodeName.setText(title);
	
		}
	
		System.out.println("DeviceLiveActivity: did=" + mIPCId + ", mSessionHandle=" + sessionHandle);
		// This is called even when no session was found, in which case sessionHandle is still -1.
		camApi.TALVENO_LiBGetDevMDStatus(sessionHandle);
		
		// Started last, after the views and the camera state are set up.
		startClock();
	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	/**
	 * Undoes the registrations made in onCreate and stops the clock and the status poller.
	 */
	@Override
	protected void onDestroy()
	{
		camApi.unregIDataListener(this);
		mWifiMgr.removeCallback(this);
		if (mClockTimer != null)
		{
			mClockTimer.cancel();
		}
		if (mPollerRunnable != null)
		{
			mPollerRunnable.stop();
			mPollerRunnable = null;
		}
		super.onDestroy();
	}

	/**
	 * Only the position_of_data extra is read; a favorite flag in the new intent is not checked.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	
		int position = intent.getIntExtra("position_of_data", -1);
		Map node = mDM.getCamera(position);
		String did = (String) node.get("dev_id");
		// An intent for the camera already on screen is ignored. For a different camera, the old
		// session's streams are stopped first, while sessionHandle still refers to it.
		if (did.equals(mIPCId))
		{
			android.util.Log.e("e", mIPCId + ".................");
		} else
		{
			stopAllStreams();
			mIPCId = did;
			mIPCPassword = (String) node.get("dev_pwd");
			int session = mDM.getHandle(mIPCId);
			// -1 when the new camera has no session yet, so resume connects it.
			sessionHandle = session;
			if (session >= 0)
			{
				camApi.TALVENO_LibSethandle(sessionHandle);
			}
			positionOfData = position;
			mNode = node;
	
			String name = (String) node.get("cam_name");
			String title = String.format(getString(R.string.live), name);
			mTxtNodeName.setText(title);
		}
	}

	/**
	 * Item 0 switches the open-door, snapshot, record and ctrl views between enabled and disabled
	 * and shows a toast with the new state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 0:
			if (controlsEnabled)
			{
				mOpenDoorView.setEnabled(false);
				mSnapshotView.setEnabled(false);
				mRemoteRecView.setEnabled(false);
				mCtrlView.setEnabled(false);
				controlsEnabled = false;
				Toast.makeText(this, "Disable", Toast.LENGTH_SHORT).show();
			} else
			{
				mOpenDoorView.setEnabled(true);
				mSnapshotView.setEnabled(true);
				mRemoteRecView.setEnabled(true);
				mCtrlView.setEnabled(true);
				controlsEnabled = true;
				Toast.makeText(this, "Enable", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
	
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// isResumed is cleared on pause and set on resume.
		isResumed = false;
	
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isResumed = true;
		// Every resume reconnects, and starts a reconnect worker unless one still runs from a
		// resume without a stop in between. onStop stops that worker.
		connectDevice(mIPCId, mIPCPassword);
		if (mReconnectRunnable == null)
		{
			mReconnectRunnable = new ReconnectTask2(this);
			new Thread(mReconnectRunnable).start();
		}
	}
	

	/**
	 * The snapshot is saved first, while the decoder still exists. The video, audio and talk
	 * streams are then stopped, and the reconnect worker is cleared so the next onResume starts a
	 * new one.
	 */
	@Override
	protected void onStop()
	{
		saveSnapshot();
		super.onStop();
		stopVideo();
		stopAudio();
		stopSpeak();
		
		if (mReconnectRunnable != null)
		{
			mReconnectRunnable.stop();
			mReconnectRunnable = null;
		}
		
	};
}
