/*
 * Checks the link CameraManager keeps to the host's push server: the login, doorbell alarms that
 * ring and then open live view, alarms for a camera that is not stored, and a new connection after
 * an unanswered heartbeat. Each test starts the host in setUp and stops it in tearDown. setUp
 * reads the server from Host.push only after Host.start. The tests wait in real time with Await,
 * so each timeout bounds how long a failing test runs.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.talveno.host.Host;
import com.talveno.host.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push server link that CameraManager's ConnectionWatchdog keeps. */
@RunWith(RobolectricTestRunner.class)
public class PushServerLinkTest {

	/**
	 * store() saves the camera under this ID, and the doorbell alarm names it; the unknown-camera
	 * test pushes a different ID so that no stored camera matches.
	 */
	static final String ID = "KIVOS-000001-ABCDE";
	Application app;
	PushServer push;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		push = Host.push;
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // not silent
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void logsInAndDoorbellPushRingsAndOpensLiveView() throws Exception {
		CameraManager manager = store();
		// The manager logs in by itself once getInstance has created it, so the test only waits,
		// up to 5 s, for that first login to reach the server.
		Await.until("login", () -> push.logins().size() == 1, 5000);
		// The command code and the session suffix are checked as the server received them.
		assertEquals(2, push.logins().get(0).cmdCode);
		assertTrue(push.logins().get(0).sessionId.endsWith(":hj"));

		// pushAlarm returns the alarm's id, and the next wait looks for that id among the acks the
		// server has collected.
		long alarm = push.pushAlarm(ID, PushServer.KIND_DOORBELL);
		Await.until("ack", () -> push.acks().contains(alarm), 5000);
		// The manager sets playing once its alarm player starts, and the player's source must be
		// the door-knock raw resource.
		Await.until("ring", () -> manager.playing, 5000);
		assertEquals(R.raw.door_knock, shadowOf(manager.alarmPlayer).getSourceResId());
		// The test waits, for at most 2 s, until the manager's handler has passed a 1025 ms delay;
		// live view must have started by then.
		Await.pastDelay("live view", manager.handler, 1025, 2000);
		Intent live = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceLiveActivity.class.getName(), live.getComponent().getClassName());
		assertTrue(live.getBooleanExtra("isByDoorbell", false));
		// position_of_data must index the stored camera whose dev_id is ID; -1 is returned only if
		// the extra is missing.
		assertEquals(ID, manager.getCamera(live.getIntExtra("position_of_data", -1)).get("dev_id"));
	}

	@Test
	public void pushForUnknownCameraIsAckedButNeitherRingsNorOpens() throws Exception {
		CameraManager manager = store();
		Await.until("login", () -> push.logins().size() == 1, 5000);

		// The server pushes an ID that was never stored.
		long alarm = push.pushAlarm("KIVOS-999999-ZZZZZ", PushServer.KIND_DOORBELL);
		Await.until("ack", () -> push.acks().contains(alarm), 5000);
		// The 2.5 s idle is longer than the doorbell test's 1025 ms delay, so a ring or a live
		// view would have had time to appear.
		Await.idle(2500);
		// alarmPlayer is still null, so no player was created at all.
		assertNull(manager.alarmPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Real time, as the app's own timers run: a heartbeat every 30 s; the heartbeat's watchdog closes
	 * an unanswered link and logs in anew 30 s after it, before the 20 s watchdog's next look.
	 */
	@Test
	public void unansweredHeartbeatLeadsToNewConnectionAndLogin() throws Exception {
		push.setAnswerHeartbeats(false);
		CameraManager.getInstance(app);
		Await.until("login", () -> push.logins().size() == 1, 5000);
		// The test allows up to 40 s, one 30 s heartbeat period plus slack; the server does not
		// answer.
		Await.until("heartbeat", () -> push.heartbeats() == 1, 40000);
		// Right after the first heartbeat there has been no reconnect yet.
		assertEquals(1, push.connections());
		// A second connection, carrying its own second login, must follow within another 40 s.
		Await.until("new connection", () -> push.connections() == 2 && push.logins().size() == 2, 40000);
	}

	/**
	 * Returns the manager with one camera stored: ID, password 888888, named Front door.
	 */
	private CameraManager store() {
		CameraManager manager = CameraManager.getInstance(app);
		DevicesListTest.store("Front door", ID, "888888", null);
		return manager;
	}
}
