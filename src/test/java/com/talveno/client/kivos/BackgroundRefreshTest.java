/*
 * Each test starts Host, registers one fake camera, stores it as Front door, and reaches the alarm
 * manager through its Robolectric shadow. broadcast sends an intent and drains the main looper, so
 * receivers have run before the checks. The tests cover the boot alarm and the service it leads
 * to, a connectivity change replacing that alarm, and how the time tick and the phone's call state
 * decide whether camera events open the live view.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.talveno.host.Host;
import com.talveno.host.PushServer;
import com.talveno.host.ShadowDCamAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

/** Boot/connectivity alarm, the restart service, the time tick and the call state. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

	static final String ID = "KIVOS-000001-ABCDE";
	Application app;
	CameraManager manager;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		ShadowDCamAPI.addCamera(ID, "888888");
		manager = CameraManager.getInstance(app);
		DevicesListTest.store("Front door", ID, "888888", null);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void bootAlarmStartsServiceThatConnectsStoredCameras() throws Exception {
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Boot must schedule a repeating alarm every 15000 ms whose pending intent targets
		// Alarmreceiver with the arui.alarm.action action.
		assertEquals(15000, alarm.interval);
		Intent target = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Alarmreceiver.class.getName(), target.getComponent().getClassName());
		assertEquals("arui.alarm.action", target.getAction());

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RestartAPPServer.class.getName(), service.getComponent().getClassName());
		// Firing the alarm opens no session by itself; building and starting RestartAPPServer is
		// what opens exactly one.
		assertEquals(0, ShadowDCamAPI.openSessions(ID));
		Robolectric.buildService(RestartAPPServer.class, service).create().startCommand(0, 1);
		Await.until("camera connected", () -> manager.isConnected(ID), 5000);
		assertEquals(1, ShadowDCamAPI.openSessions(ID));
	}

	@Test
	public void connectivityChangeReplacesBootAlarmWithTenSecondPeriod() throws Exception {
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// After the connectivity broadcast only one alarm remains, with a 10000 ms interval, so
		// the 15000 ms alarm was replaced rather than joined.
		assertEquals(1, scheduled.size());
		assertEquals(10000, scheduled.get(0).interval);
	}

	@Test
	public void timeTickConnectsAndCallStatesMuteEventsUntilIdle() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // not silent
		broadcast(Intent.ACTION_TIME_TICK);
		Await.until("camera connected", () -> manager.isConnected(ID) && Host.push.logins().size() == 1, 5000);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

		// A doorbell alarm during a ringing call is still acknowledged. After that, idle followed
		// by offhook keeps the phone busy, so a motion event during the call must neither start
		// playback nor open any activity.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		long alarm = Host.push.pushAlarm(ID, PushServer.KIND_DOORBELL);
		Await.until("ack", () -> Host.push.acks().contains(alarm), 5000);
		Await.idle(2500);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_MOTION, 1);
		Await.idle(2500);
		assertFalse(manager.playing);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Back at idle, a motion event must queue message 88 on the manager's handler. Running the
		// looper 2000 ms past it opens DeviceLiveActivity, and the alarm player's source is
		// R.raw.glory.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowDCamAPI.raiseEvent(ID, ShadowDCamAPI.EVENT_MOTION, 1);
		Await.pastDelay("live view", manager.handler, 88, 2000);
		assertEquals(DeviceLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.raw.glory, shadowOf(manager.alarmPlayer).getSourceResId());
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
