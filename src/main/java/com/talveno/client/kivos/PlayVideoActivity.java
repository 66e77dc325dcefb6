/*
 * Plays the video named by the "filepath" extra on a full-screen landscape surface, with a
 * progress bar, elapsed and total time text and a play toggle. onCreate sets the data source and
 * registers PlayVideoSurfaceCallback, and startPlayback prepares and starts the player on the
 * surface. A one-second Timer task that starts after 2 s, a runnable posted after 2 s and two
 * click listeners each receive this activity, so they can reach its package-visible fields. Back
 * stops and releases the player, onPause and onResume pause and restart it, and onDestroy releases
 * it.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

public class PlayVideoActivity extends Activity {
	int currentPosition = 0;
	ProgressBar progressBar = null;
	private Timer timer = null;
	TextView timeView = null;
	ImageButton playButton = null;
	MediaPlayer mediaPlayer = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private String filePath = null;
	RelativeLayout controlsLayout = null;
	boolean playing = true;
	boolean awaitingStart = true;
	boolean controlsVisible = true;
	/**
	 * Set only when onPause paused a playing player, so onResume restarts only in that case.
	 */
	private boolean resumePlayback = false;
	/**
	 * Total length in milliseconds; it stays 0 until startPlayback succeeds.
	 */
	int duration = 0;
	/**
	 * Turns milliseconds into mm:ss, padding each part to two digits; minutes are not wrapped at
	 * 60. For example, 65000 gives 65 s, "01:05", and 725000 gives "12:05".
	 */
	final String formatTime(int i) {
		String str = null;
		i /= 1000;
		if (i < 60) {
			str = i < 10 ? "00:0" + i : "00:" + i;
		} else {
			int seconds = i % 60;
			int minutes = i / 60;
			if (minutes < 10 && seconds < 10) {
				StringBuilder sb = new StringBuilder("0");
				sb.append(minutes);
				sb.append(":0").append(seconds);
				str = sb.toString();
			} else if (minutes < 10 && seconds >= 10) {
				StringBuilder sb = new StringBuilder("0");
				sb.append(minutes);
				sb.append(":").append(seconds);
				str = sb.toString();
			} else if (minutes >= 10 && seconds >= 10) {
				StringBuilder sb = new StringBuilder();
				sb.append(minutes);
				sb.append(":").append(seconds);
				str = sb.toString();
			} else if (minutes >= 10 && seconds < 10) {
				StringBuilder sb = new StringBuilder();
				sb.append(minutes);
				sb.append(":0").append(seconds);
				str = sb.toString();
			} else {
				str = "error!";
			}
		}
		return str;
	}
	Handler progressHandler = new PlayVideoHandler(this);
	/**
	 * Must run once the surface exists, because setDisplay needs a valid holder. Any failure in
	 * prepare or start shows a toast, leaving duration at 0.
	 */
	final void startPlayback(){
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mediaPlayer.setDisplay(this.surfaceHolder);
		try {
			this.mediaPlayer.prepare(); // 准备播放
			this.mediaPlayer.start(); // 开始播放
			this.duration = this.mediaPlayer.getDuration();
			// The bar maximum is the duration in milliseconds, the same unit that MediaPlayer
			// positions use.
			this.progressBar.setMax(this.duration);
			this.timeView.setText("00:00/" + formatTime(this.duration));
		} catch (Exception e) {
			Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
		}
	}
	private SurfaceHolder.Callback surfaceCallback=new PlayVideoSurfaceCallback(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why they come
		// before super.onCreate and setContentView.
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.play);
		this.setProgressBarIndeterminateVisibility(true);
		Intent intent = super.getIntent();

		this.filePath = intent.getStringExtra("filepath");
		this.timeView = (TextView) super.findViewById(R.id.mtimer);
		this.progressBar = (ProgressBar) super.findViewById(R.id.mProgress);
		this.playButton = (ImageButton) super.findViewById(R.id.stop_play);
		this.surfaceView = (SurfaceView) super.findViewById(R.id.surfaceView);
		this.controlsLayout = (RelativeLayout) super.findViewById(R.id.play_list);
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this.surfaceCallback);
		// The push-buffers type is needed on older Android versions for a surface to show video.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.reset();
		try {
			// A failure here is ignored. prepare then throws on the unset player, and
			// startPlayback shows the failure toast.
			this.mediaPlayer.setDataSource(this.filePath);
		} catch (Exception e) {
		}
		Handler getPicHandle = new Handler();
		getPicHandle.postDelayed(new PlayVideoRunnable(this),2000);
		// Progress ticks every second, from after the surface has started playback.
		this.timer = new Timer();
		this.timer.schedule(new PlayVideoTimerTask(this), 2000, 1000);
		this.playButton.setOnClickListener(new PlayVideoPlayToggleListener(this));
		this.surfaceView.setOnClickListener(new PlayVideoControlsToggleListener(this));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops, releases, cancels the timer and finishes. False is returned for every key,
		// including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
			super.finish();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Back has already released the player; otherwise a playing file waits for the screen.
		if (!isFinishing() && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			this.resumePlayback = true;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (this.resumePlayback) {
			this.resumePlayback = false;
			this.mediaPlayer.start();
		}
	}
	@Override
	protected void onDestroy() {
		// Also when the screen ends other than by back, which releases both itself.
		this.mediaPlayer.release();
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		super.onDestroy();
	}
}
