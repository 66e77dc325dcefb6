/*
 * Plays one recorded file from a camera, chosen by the DCAM_DayTime_t timestamp extra. onCreate
 * gets the handle and channel, and onResume sends control command 0 with that timestamp. AV
 * callbacks on the matching channel are put into videoBuffer or audioBuffer. The VideoPlayThread
 * and AudioPlayThread started by startVideo and startAudio receive this activity, and
 * onBitmapReady and drawFrame paint frames onto the SurfaceView with a stats line. The buttons
 * send further commands through sendControl, and onPause stops both threads and the timer.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.media.frame.FrameBuffer;
import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackLiveActivity extends Activity implements OnClickListener,
		IDataFromCam {
	private TextView backButton;
	private TextView titleView;
	TextView pauseView;
	private Button stopRetButton = null;
	private Button retreatButton = null;
	private Button speedFastButton = null;
	
	/**
	 * Together with liveMode, decides which command the pause view sends; onClick itself never
	 * changes isPaused.
	 */
	boolean isPaused = false;
	boolean ready = true;
	boolean audioOn = false;
	boolean liveMode = true;	
	private View controlBar;
	private View topBar;
	private CameraManager deviceManager;
	private DCamAPI camApi;
	private SurfaceHolder surfaceHolder;
	boolean resumed;
	boolean surfaceReady;
	
	
	@Override
	public void onClick(View view) {
		if (backButton == view) {
			this.finish();
		} else if (videoView == view) {

			// Tapping the video shows or hides both bars together.
			controlsVisible = !controlsVisible;
			
			if(controlsVisible)
			{
				controlBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}
			else
			{
				controlBar.setVisibility(View.GONE);
				topBar.setVisibility(View.GONE);
			}

		} else if (pauseView == view) {			
			
		
			if(!isPaused)
			{
				if(liveMode)
					sendControl(1, 1);
				else	
					sendControl(2, 1);
		
			}else
			{
			
					sendControl(0, 1);
					
			}

			
		} else if (view == stopRetButton) {
			sendControl(3, 1);
		} else if (view == speedFastButton) {
			// Steps by 10 and keeps the value from 1 to 58: 50 becomes 60 and is clamped to 58,
			// and 8 minus 10 gives -2, which is clamped to 1. The first fast press from 0 sends
			// 10.
			speedLevel+=10;
			if (speedLevel>=60) {
				speedLevel = 58;
			}
			sendControl(6, speedLevel);
		} else if (view == retreatButton) {
			speedLevel-=10;
			if (speedLevel<=0) {
				speedLevel = 1;
			}
			
			sendControl(6, speedLevel);
		}

	}

	/**
	 * Reads the extra again on every call, so it must be present with at least 8 bytes. Year =
	 * byte1<<8 | byte0, so 0x34, 0x12 gives 4660; bytes 2-7 are read as unsigned values.
	 */
	private void sendControl(int cmd,int timeSplice)
	{
		byte[] extras = getIntent().getByteArrayExtra("DCAM_DayTime_t");
		int[] time = new int[7];
		time[0] = (extras[1]&0xff)<<8 | extras[0]&0xff;
		
		time[1] = extras[2]&0xff;
		time[2] = extras[3]&0xff;
		time[3] = extras[4]&0xff;
		time[4] = extras[5]&0xff;
		time[5] = extras[6]&0xff;
		time[6] = extras[7]&0xff;
		camApi.TALVENO_LibPlaybackRecordFileControl(handle, cmd, timeSplice, time);
	}
	
	/**
	 * Does nothing until surfaceReady is set. The bitmap is stretched to the view's drawing rect,
	 * and the paints and format are created on first use.
	 */
	private void drawFrame(Bitmap bitmap)
	{
		
		if (!surfaceReady) {
			return;
		}
		
		int allWidth = videoView.getWidth();
		int allHeight = videoView.getHeight();
		int bitWidth = bitmap.getWidth();
		int bitHeight = bitmap.getHeight();
		
		
		// lockCanvas can return null, and then nothing is drawn or unlocked.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			Rect dstRect = new Rect();
			videoView.getDrawingRect(dstRect);
		
			canvas.drawBitmap(bitmap, null, dstRect, null);
			// draw text
			if (smallTextPaint == null) {
				smallTextPaint = new Paint();		
				smallTextPaint.setTextSize(18);
				smallTextPaint.setColor(Color.WHITE);
			}
			
			if (bigTextPaint == null) {
				bigTextPaint = new Paint();		
				bigTextPaint.setTextSize(40);
				bigTextPaint.setColor(Color.WHITE);
			}
			
			if (rateFormat == null) {
				rateFormat = new DecimalFormat();
				rateFormat.applyPattern("0.00");
				
			}

			if (videoThread != null) {
				int cnt = videoThread.getQueuedCount();
				String kbpsText = rateFormat.format(kbps);
				String fpsText = rateFormat.format(fps);
				
				// The baseline ends up 25 px above the bottom (y + 5), so a 480 px view draws the
				// stats at 455, 30 px from the left.
				int y = videoView.getHeight() -30;
				int x = videoView.getWidth() - 200;

				canvas.drawText("N="+cnt+", "+kbpsText+"kbps,  "+fpsText+"fps", 30, y+5, smallTextPaint);
			}
			
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	private SurfaceHolder.Callback surfaceCallback = new LiveSurfaceCallback2(this);	
	
	/**
	 * deviceManager must already be set, because getFont is called here.
	 */
	private void initViews() {
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setTypeface(deviceManager.getFont());
		titleView.setText("---");
		backButton.setOnClickListener(this);
		pauseView = (TextView) findViewById(R.id.pause);
		pauseView.setBackgroundResource(R.drawable.pause);
		videoView = (SurfaceView) findViewById(R.id.video_view);
		videoView.setOnClickListener(this);
		surfaceHolder = videoView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		hintText = (TextView) findViewById(R.id.text_hint);
		stopRetButton = (Button) findViewById(R.id.stop_ret);
		retreatButton = (Button) findViewById(R.id.retreat_quickly);
		speedFastButton = (Button) findViewById(R.id.speed_fast);
		speedFastButton.setOnClickListener(this);
		retreatButton.setOnClickListener(this);
		stopRetButton.setOnClickListener(this);
		
		controlBar = findViewById(R.id.control_a);
		topBar = findViewById(R.id.top_bar);
		
	}
	private Bitmap[] frameBitmaps = new Bitmap[5];
	private int bitmapIndex = 0;
	private Matrix matrix = new Matrix();
	
	private Paint smallTextPaint = null;
	private Paint bigTextPaint = null;
	
	
	Timer timer = null;
	private TimerTask refreshTask = null;
	
	
	int  speedLevel = 0;
	
	private st_IODataInfo frameParser = new st_IODataInfo();
	protected SurfaceView videoView;
	protected TextView hintText;
	private boolean controlsVisible = false;
	
	protected int handle = -1;
	protected int userData = -1;
	private int dataPosition = -1;
	private String devId = null;
	/**
	 * Filled on the camera callback thread and handed to the play threads through this activity.
	 */
	protected FrameBuffer videoBuffer = new FrameBuffer();
	protected FrameBuffer audioBuffer = new FrameBuffer();
	protected VideoPlayThread videoThread = null;
	protected AudioPlayThread audioThread = null;
	boolean firstRun = true;
	protected double fps= 0;
	protected double kbps = 0;
	ProgressDialog waitDialog = null;
	/**
	 * Built once; the back key can cancel it, but a touch outside cannot.
	 */
	final void showWaitDialog()
	{
		if(waitDialog == null)
		{
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(this.getResources().getString(R.string.pleasewait));
			waitDialog.setIndeterminate(false);
			waitDialog.setCancelable(true);
			waitDialog.setCanceledOnTouchOutside(false);
		}
		if(!waitDialog.isShowing())
		waitDialog.show();
	}

	private void startTimer()
	{
		// Cleared so that only the first startVideo call after a stop schedules the once-a-second
		// elapsed task.
		firstRun = false;
		
		if (timer == null) {
			timer = new Timer();
		}
		
		ElapsedTimerTask elapsedTask = new ElapsedTimerTask(this);
		// First runs after one second and then once every second.
		timer.schedule(elapsedTask, 1000, 1000);
	}
	boolean firstFrame = true;
	@Override
	public int OnCallbackAVData(int type, byte[] data, int dataLen,
			int userData) {
		// Stays -1 for failures and for frames from other channels.
		int ret = -1;
		if(dataLen<0)
		{			
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = dataLen;
			msg.arg2 = userData;
			msg.sendToTarget();
		}
		else
		{
			
			if(!firstFrame)
			{
				firstFrame = true;				
				Log.i("CamID", "PlaybackLive did="+devId + ", pUserData="+userData);
				Log.i("CamID", "PlaybackLive my userData="+this.userData);
			}
			
			// Only frames on this camera's channel are buffered: type 0 goes to the video buffer,
			// type 1 to the audio buffer.
			if(userData==this.userData)
			{
				if (type == DCamAPI.DATATYPE_VIDEO) {
					videoBuffer.put(data, dataLen);
					
				} else
				if (type == DCamAPI.DATATYPE_AUDIO) {
					audioBuffer.put(data, dataLen);
					
				}
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * Same split as the list screen: failures post 222, this channel's body after the 16-byte
	 * header is posted with the IO control type as what and arg1 0, and any other channel gets -1.
	 */
	@Override
	public int OnCallbackIOData(byte[] data, int length, int userData) {
		if(length<=0)
		{			
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = userData;
			msg.sendToTarget();
		}
		else
		if(userData==this.userData)
		{
			if(length<16)return 1;
			
			frameParser.setData(data, 0);
			
			byte[] src = null;
			
			int realDataLen= length-16;
			if(realDataLen>0)
			{
				src = new byte[realDataLen];
				System.arraycopy(data, 16, src, 0, src.length);
			}
			
			int cmd = frameParser.getIOCtrlType();
			Message message = uiHandler.obtainMessage(cmd);
			
			message.arg1 = 0;
			message.obj = src;

			message.sendToTarget();
			
			return 0;
		}
	
		return -1;
	}
	
	
	Handler uiHandler = new PlaybackLiveHandler(this);
	@Override
	public int OnCallbackVData(byte videoFormat, byte[] data, int dataLen,
			int userData) {
		// Only a negative length is reported; zero returns 0.
		if(dataLen<0)
		{			
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = dataLen;
			msg.arg2 = userData;
			msg.sendToTarget();
			return -1;
		}
		
		return 0;
	}
	/**
	 * Does nothing without a handle. firstRun limits the elapsed timer to one schedule per
	 * start/stop cycle.
	 */
	protected void startVideo()
	{
		if(handle>=0)
		{
			videoThread = new VideoPlayThread(this);
			new Thread(videoThread).start();
			if(firstRun)
				startTimer();
		}
	}
	/**
	 * cmd is ignored; each bitmap goes straight to drawFrame.
	 */
	protected void onBitmapReady(Bitmap bmp,int cmd)
	{
		drawFrame(bmp);
	}
	
	/**
	 * Asks the thread to stop, sends control 3 while a handle exists, then cancels the timer tasks
	 * and the timer.
	 */
	protected void stopVideo()
	{
		if(videoThread!=null)
			videoThread.stopPlayback();
			
		if (handle >= 0) {
			sendControl(3,1); //停止回放
			Log.e("e", "sendPlayControl stopPlay Video...............");
		}
		
		if (this.refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The elapsed task went with the timer, so the next startVideo schedules it again.
		firstRun = true;
	}
	protected void startAudio()
	{
		if(handle>=0)
		{
			audioThread = new AudioPlayThread(this);
			new Thread(audioThread).start();
		}
	}
	/**
	 * Acts only once an audio thread has been created, and then sends control 1.
	 */
	protected void stopAudio()
	{
		
		if(audioThread!=null){	
		audioThread.stopPlayback();	
		sendControl(1,1);
		Log.e("e", "sendPlayControl stopPlay audio...............");
			
		}
			
	}

	int frameCount = 0;   
	long lastTime = 0;
	DecimalFormat rateFormat = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on for as long as this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback_live);
		
		deviceManager = CameraManager.getInstance(getApplicationContext());
		camApi = deviceManager.getApi();
		camApi.regIDataListener(this);
		initViews();
				
		// Posted so AspectRatioResizer runs after the layout has been measured.
		findViewById(R.id.video_layout).post(new AspectRatioResizer(this));

		int intExtra = getIntent().getIntExtra("position_of_data",-1);
		if(intExtra!=-1){
			dataPosition = intExtra;
			
			Map camera = deviceManager.getCamera(this.dataPosition);
			devId = (String) camera.get("dev_id");
			
			String camName = (String) camera.get("cam_name");
			String playbackTitle = String.format(this.getString(R.string.playback), camName);
			titleView.setText(playbackTitle);
			int ret = deviceManager.getHandle(devId);		
			if(ret>=0)
			{
				this.handle = ret;
				camApi.TALVENO_LibSethandle(handle);
				userData = deviceManager.getChannel(devId);
			}
		}	
	}
	
	@Override
	protected void onDestroy() {

		camApi.unregIDataListener(this);

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
		
		// The timer is cancelled here, so the check inside stopVideo then finds it null.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		stopVideo();
		stopAudio();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("e", "onResume............");
		resumed = true;			
		
		if (handle >= 0) {				
			// bytesVideo is the same array: bytes 0-1 hold the mode 0, bytes 4-7 the value 1, and
			// bytes 8-15 a copy of the first 8 timestamp bytes.
			byte[] bytesUserAndHostAndVideo = new byte[24];
			Arrays.fill(bytesUserAndHostAndVideo, (byte)0);
			
			byte[] bytesVideo = bytesUserAndHostAndVideo;
			byte[] extras = getIntent().getByteArrayExtra("DCAM_DayTime_t");
			int[] time = new int[7];
			time[0] = (extras[1]&0xff)<<8 | extras[0]&0xff;
			time[1] = extras[2]&0xff;
			time[2] = extras[3]&0xff;
			time[3] = extras[4]&0xff;
			time[4] = extras[5]&0xff;
			time[5] = extras[6]&0xff;
			time[6] = extras[7]&0xff;
	
			int communication_mode = 0;
			
			System.arraycopy(ByteUtils.intToBytesN(
					communication_mode, 2), 0, bytesVideo, 0, 2);
			System.arraycopy(ByteUtils.intToBytesN(1, 4), 0,
					bytesVideo, 4, 4);
			System.arraycopy(extras, 0, bytesVideo,
					8, 8);
			
			camApi.TALVENO_LibSethandle(handle);		
			
			// The playback start result is only logged and is not checked.
			int ret = camApi.TALVENO_LibPlaybackRecordFileControl(handle, 0, 1, time);
			Log.e("e", "start play ......ret = " + ret);
		}
	}

}
