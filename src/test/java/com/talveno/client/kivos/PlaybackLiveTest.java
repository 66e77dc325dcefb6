/*
 * Plays one 6-second recording from today, as listed by the camera, through PlaybackLiveActivity
 * with native graphics. The test checks that the video and audio threads decode, that pause,
 * resume and stop switch the button icon and the thread state, and that a new playback runs to its
 * end and finishes the activity. It reuses PlaybackTest's connect, start and row helpers, so the
 * camera is stored and connected the same way.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackLiveTest {

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	static int background(PlaybackLiveActivity activity) {
		// The resource id the pause button's background was created from, R.drawable.play or
		// R.drawable.pause in the checks below.
		return shadowOf(activity.pauseView.getBackground()).getCreatedFromResId();
	}

	@Test
	public void recordingPlaysDecodedWithPauseResumeStopAndEnds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.start(app);
		Calendar today = Calendar.getInstance();
		ShadowDCamAPI.Recording rec = new ShadowDCamAPI.Recording(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH), 8, 0, 0);
		// Six seconds keeps the replay to the end within the 10 s wait.
		rec.seconds = 6;
		ShadowDCamAPI.addCamera(PlaybackTest.CAM1, "888888").recordings.add(rec);
		PlaybackTest.connect(app);
		PlaybackListActivity list = PlaybackTest.start(app);
		PlaybackTest.awaitRows(list, R.id.playbacks, 1);
		ListView remote = (ListView) list.findViewById(R.id.playbacks);
		remote.performItemClick(remote.getChildAt(0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(PlaybackLiveActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is handed the list's pending entry for row 0 as raw bytes under
		// "DCAM_DayTime_t".
		assertArrayEquals(list.pendingData.get(0), intent.getByteArrayExtra("DCAM_DayTime_t"));

		PlaybackLiveActivity live = Robolectric.buildActivity(PlaybackLiveActivity.class, intent).setup().get();
		Await.until("playing", () -> app.getString(R.string.play_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		VideoPlayThread video = live.videoThread;
		AudioPlayThread audio = live.audioThread;
		// the app's threads wait 4 s for frames to queue, then decode through the codec stand-ins
		Await.until("decoded", () -> video.videoWidth == 320 && video.videoHeight == 240 && audio.count > 0, 15000);

		// The same button pauses and resumes, and liveMode records which of the two is in effect.
		live.pauseView.performClick();
		Await.until("paused", () -> !live.liveMode, 2000);
		assertEquals(R.drawable.play, background(live));
		live.pauseView.performClick();
		Await.until("resumed", () -> live.liveMode, 2000);
		assertEquals(R.drawable.pause, background(live));
		// stop_ret ends both threads, marks the activity paused and shows the play icon again.
		live.findViewById(R.id.stop_ret).performClick();
		Await.until("stopped", () -> live.isPaused, 2000);
		assertFalse(video.running);
		assertFalse(audio.running);
		assertEquals(R.drawable.play, background(live));

		live.pauseView.performClick(); // plays again from the start, to the end
		// A new thread object shows that the click began a new playback rather than resuming the
		// old one.
		Await.until("playing again", () -> live.videoThread != video, 2000);
		Await.until("ended", live::isFinishing, 10000);
		assertEquals(app.getString(R.string.play_end), ShadowToast.getTextOfLatestToast());

		// stopped before their threads run, as when the screen is left as playback starts
		VideoPlayThread early = new VideoPlayThread(live);
		AudioPlayThread earlyAudio = new AudioPlayThread(live);
		early.stopPlayback();
		earlyAudio.stopPlayback();
		// Neither thread was ever started; after stopPlayback the helper must find neither of them
		// running.
		assertEquals(Collections.emptyList(), DeviceLiveTest.stillRunning(early, earlyAudio));
	}
}
