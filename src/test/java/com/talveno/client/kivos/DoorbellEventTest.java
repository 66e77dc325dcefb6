/*
 * Robolectric tests, in native graphics mode, of how CameraManager reacts to doorbell and alarm
 * events that ShadowDCamAPI raises on a connected camera. Before each test the host starts, the
 * media volume is raised, and the Front door camera is stored and waited on until the manager
 * holds a handle for it. The tests check the ring sound and the live view started from the
 * application context, closing that view when the ring ends, switching an open singleTop live view
 * to another ringing camera, the alarm sound, vibration in vibrate mode, and that an event from a
 * camera no longer listed opens nothing.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorbellEventTest {

	/**
	 * ID is stored first, so its list position is 0.
	 */
	static final String ID = "KIVOS-000001-ABCDE", B = "KIVOS-000002-FGHIJ";
	static final int WAIT = 20000; // the camera's answers slow down on a busy host
	Application app;
	CameraManager manager;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		// a phone's media volume; Robolectric starts it at 0, which the app takes for silent
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		ShadowDCamAPI.addCamera(ID, "888888");
		manager = CameraManager.getInstance(app);
		store(ID, "Front door");
		// A handle of 0 or more means the manager has connected the camera; the tests raise events
		// only after that.
		Await.until("camera connected", () -> manager.getHandle(ID) >= 0, WAIT);
	}

	void store(String id, String name) {
		DevicesListTest.store(name, id, "888888", null);
		// refreshDevices(true) makes the manager load the new row and connect it.
		manager.refreshDevices(true);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void doorbellRingsAndOpensLiveViewOfThatCamera() throws Exception {
		// A value of 1 starts the ring; a value of 0, sent below, ends it.
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 1);
		// The manager starts the live view through the application, so the started intent is read
		// from the shadow of app rather than of an activity.
		Await.until("live view started", () -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
		assertTrue(manager.playing);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(manager.alarmPlayer).getState());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceLiveActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isByDoorbell", false));

		ActivityController<DeviceLiveActivity> live = Robolectric.buildActivity(DeviceLiveActivity.class, intent).setup();
		try {
			assertEquals("Live: Front door", ((TextView) live.get().findViewById(R.id.title)).getText().toString());
			// The live view must use the session handle the manager already holds for this camera.
			assertEquals(manager.getHandle(ID), live.get().sessionHandle);
			ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 0); // the ring ends
			Await.until("live view closes", live.get()::isFinishing, WAIT);
		} finally {
			// Destroying the view in finally stops it even when an assertion fails.
			live.pause().stop().destroy();
		}
	}

	/** A doorbell with a live view open: the ring reaches it as Android delivers to a singleTop activity on top. */
	@Test
	@Config(shadows = DeviceLiveTest.PhoneSurface.class)
	public void ringWhileLiveViewIsOpenSwitchesItToTheRingingCamera() throws Exception {
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, DeviceLiveActivity.class), 0);
		// The test below delivers the ring by hand through newIntent, which is only faithful when
		// the manifest declares single top.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		ShadowDCamAPI.addCamera(B, "888888").resolution = 1; // 640x480, where A streams 320x240
		store(B, "Back door");
		Await.until("B connected", () -> manager.getHandle(B) >= 0, WAIT);

		Intent openA = new Intent(app, DeviceLiveActivity.class).putExtra("position_of_data", 0);
		ActivityController<DeviceLiveActivity> live = Robolectric.buildActivity(DeviceLiveActivity.class, openA).setup();
		try {
			DeviceLiveTest.PhoneSurface surface = DeviceLiveTest.surface(live.get());
			// The surface callbacks are invoked by hand so the video thread gets a surface to draw
			// on.
			for (SurfaceHolder.Callback c : surface.holder.getCallbacks()) c.surfaceCreated(surface.holder);
			Await.until("A's video", () -> live.get().videoThread != null && live.get().videoThread.width == 320, WAIT);

			ShadowDCamAPI.raiseEvent(B, ShadowDCamAPI.EVENT_DOORBELL, 1);
			Await.until("B's ring", () -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
			// Pause, newIntent and resume is the order Android uses to hand a new intent to a
			// singleTop activity on top.
			live.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
			assertEquals("Live: Back door", ((TextView) live.get().findViewById(R.id.title)).getText().toString());
			Await.until("B's video", () -> live.get().videoThread != null && live.get().videoThread.width == 640, WAIT);
			int drawn = surface.frames;
			// The frame counter must grow by more than 3 after B's stream starts, showing that B's
			// video is drawn on the same surface.
			Await.until("B's video drawn on", () -> surface.frames > drawn + 3, WAIT);
		} finally {
			live.pause().stop().destroy();
		}
	}

	@Test
	public void alarmRingsWhenThePhoneIsNotSilent() throws Exception {
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_ALARM, 1);
		Await.until("alarm rings", () -> manager.playing, WAIT);
		// The sound comes from the baojing raw resource.
		assertEquals(R.raw.baojing, shadowOf(manager.alarmPlayer).getSourceResId());
	}

	@Test
	public void silentAlarmVibratesAndUnknownCameraOpensNothing() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_ALARM, 1);
		// Waits, for at most 2 s, until message 88 on the manager's handler is past its delay,
		// before reading the started live view.
		Await.pastDelay("alarm opens the live view", manager.handler, 88, 2000);
		assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("position_of_data", -1));
		// In vibrate mode the phone vibrates with this pattern, and no sound plays.
		assertArrayEquals(new long[] {100, 10, 100, 1000}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		assertFalse(manager.playing);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		manager.deleteCamera(ID); // its session stays open, but the list no longer holds it
		manager.loadCameras();
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 1);
		// Two seconds of idling give any start time to happen; none must, and nothing must play.
		Await.idle(2000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(manager.playing);
	}
}
