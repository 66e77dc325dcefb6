/*
 * Plays a video through PlayVideoActivity using Robolectric's ShadowMediaPlayer, which is told the
 * file lasts 75000 ms. The tests check the timer text, the progress bar, control toggling, pause
 * and resume across the activity lifecycle, and that the player is released when the activity
 * ends. Robolectric's fake surface holder calls no callbacks by itself, so the tests fire them by
 * hand before waiting for playback.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talveno.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Playback of a local video file, started by its intent with "filepath". */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		Host.start(app);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void playsTheFileWithProgressAndTime() throws Exception {
		File video = folder.newFile("KIVOS-000001-ABCDE_20240102_030405.avi");
		// MediaInfo(75000, 0) means 75 s long with no preparation delay, so 01:15 is the expected
		// total.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
		Intent intent = new Intent(app, PlayVideoActivity.class).putExtra("filepath", video.getPath());
		PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
		SurfaceView surface = play.findViewById(R.id.surfaceView);
		// The fake holder only records the callbacks the activity registered; calling them hands
		// the activity its surface.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBX_8888, 800, 480);
		}
		TextView time = play.findViewById(R.id.mtimer);
		ProgressBar progress = play.findViewById(R.id.mProgress);
		Await.until("playback", () -> play.mediaPlayer.isPlaying(), 5000);
		// Just after the start the position is 0, so the timer reads 00:00 of 01:15 and the bar's
		// maximum is the duration in ms.
		assertEquals("00:00/01:15", time.getText().toString());
		assertEquals(75000, progress.getMax());

		// Once at least 1000 ms have played, the seconds digit must be 1 to 9; the pattern fails
		// if the timer still reads 00:00.
		Await.until("progress", () -> progress.getProgress() >= 1000, 10000);
		assertTrue(time.getText().toString(), time.getText().toString().matches("00:0[1-9]/01:15"));

		// A tap on the picture hides the controls and the next shows them again.
		surface.performClick();
		assertEquals(View.INVISIBLE, play.findViewById(R.id.play_list).getVisibility());
		surface.performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.play_list).getVisibility());

		// The play button stops playback and starts it again.
		View button = play.findViewById(R.id.stop_play);
		button.performClick();
		assertFalse(play.mediaPlayer.isPlaying());
		button.performClick();
		assertTrue(play.mediaPlayer.isPlaying());

		// Back is sent straight to onKeyDown, which must finish the activity.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.isFinishing());
	}

	@Test
	public void formatsTimeAsMinutesAndSeconds() {
		// Built but not set up, since formatTime needs no views and no player.
		PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class).get();
		// Whole minutes and remaining seconds, truncated and zero-padded: 59999 ms shows as 00:59,
		// and 725000 ms is 12 min 5 s.
		assertEquals("00:09", play.formatTime(9000));
		assertEquals("00:59", play.formatTime(59999));
		assertEquals("01:00", play.formatTime(60000));
		assertEquals("01:15", play.formatTime(75000));
		assertEquals("10:15", play.formatTime(615000));
		assertEquals("12:05", play.formatTime(725000));
	}

	@Test
	public void leavingPausesThePlayerAndTheEndReleasesIt() throws Exception {
		File video = folder.newFile("KIVOS-000001-ABCDE_20240102_030405.avi");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(75000, 0));
		Intent intent = new Intent(app, PlayVideoActivity.class).putExtra("filepath", video.getPath());
		ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
		PlayVideoActivity play = controller.get();
		SurfaceView surface = play.findViewById(R.id.surfaceView);
		// Only surfaceChanged is fired here, and playback must still start.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBX_8888, 800, 480);
		Await.until("playback", () -> play.mediaPlayer.isPlaying(), 5000);

		controller.pause().stop(); // the home key
		assertFalse(play.mediaPlayer.isPlaying());
		controller.restart().resume();
		assertTrue(play.mediaPlayer.isPlaying());

		// Kept in a local so its shadow state can be checked after the activity is destroyed.
		MediaPlayer player = play.mediaPlayer;
		play.finish(); // ended other than by back
		controller.pause().stop().destroy();
		// END is the MediaPlayer state after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		Await.idle(1500); // no progress tick reaches the released player
	}
}
