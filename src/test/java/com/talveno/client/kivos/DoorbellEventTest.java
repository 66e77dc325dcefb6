package com.talveno.client.kivos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorbellEventTest {

	static final String ID = "KIVOS-000001-ABCDE";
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
		ContentValues v = new ContentValues();
		v.put("cam_name", "Front door");
		v.put("dev_id", ID);
		v.put("dev_pwd", "888888");
		manager.insertCamera(v);
		manager.refreshDevices(true);
		Await.until("camera connected", () -> manager.getHandle(ID) >= 0, WAIT);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void doorbellRingsAndOpensLiveViewOfThatCamera() throws Exception {
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 1);
		Await.until("live view started", () -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
		assertTrue(manager.playing);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(manager.alarmPlayer).getState());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceLiveActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isByDoorbell", false));

		ActivityController<DeviceLiveActivity> live = Robolectric.buildActivity(DeviceLiveActivity.class, intent).setup();
		try {
			assertEquals("Live: Front door", ((TextView) live.get().findViewById(R.id.title)).getText().toString());
			assertEquals(manager.getHandle(ID), live.get().sessionHandle);
			ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 0); // the ring ends
			Await.until("live view closes", live.get()::isFinishing, WAIT);
		} finally {
			live.pause().stop().destroy();
		}
	}

	@Test
	public void silentAlarmVibratesAndUnknownCameraOpensNothing() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_ALARM, 1);
		Await.until("alarm opens the live view", () -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
		assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("position_of_data", -1));
		assertArrayEquals(new long[] {100, 10, 100, 1000}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		assertFalse(manager.playing);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		manager.deleteCamera(ID); // its session stays open, but the list no longer holds it
		manager.loadCameras();
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_DOORBELL, 1);
		Await.idle(2000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(manager.playing);
	}
}
