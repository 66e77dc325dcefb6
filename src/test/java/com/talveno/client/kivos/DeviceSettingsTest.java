/*
 * Robolectric tests of the camera settings screen, run against the host library that Host.start
 * brings up before each test and Host.stop ends after it. Cameras are registered with
 * ShadowDCamAPI.addCamera and then stored through the shared CameraManager. The store helper waits
 * until each camera has settled as connected or disconnected, so the screens open with a known
 * state. Screens are built from an intent carrying the camera's list position. The tests drive the
 * screens with clicks, synthetic touches and posted handler messages, and read back the results
 * through dialogs, toasts, views and the manager's reloaded camera list.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The camera settings menu, reached from a row of the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	/**
	 * store names a camera from the characters after index 13 of its id, so A becomes "cam ABCDE"
	 * and B becomes "cam FGHIJ", the title the first test expects.
	 */
	static final String A = "KIVOS-000001-ABCDE", B = "KIVOS-000002-FGHIJ";

	@Before
	public void setUp() throws Exception {
		// Every test starts from a host bound to the Robolectric application, and tearDown stops
		// that host again.
		Host.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	static CameraManager manager() {
		// The manager is looked up through getInstance on every call rather than kept in a field,
		// so every helper reaches whatever instance the application holds.
		return CameraManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Stores cameras as AddDeviceActivity does and lets the manager load and connect them. */
	static void store(String... ids) throws InterruptedException {
		// All cameras are inserted with password 888888 and no extra columns; their list positions
		// follow the order of the ids, so store(A, B) puts B at position 1.
		for (String id : ids) {
			DevicesListTest.store("cam " + id.substring(13), id, "888888", null);
		}
		// refreshDevices(true) makes the manager load the new rows and try to connect them before
		// the wait below starts.
		manager().refreshDevices(true);
		// Disconnected also counts as settled, because a camera that was never registered with
		// ShadowDCamAPI ends that way (see the last test); the wait gives up after 5 s.
		Await.until("cameras tried", () -> {
			for (String id : ids)
				if (!text(R.string.connected).equals(manager().getStatus(id))
						&& !text(R.string.disconnected).equals(manager().getStatus(id))) return false;
			return true;
		}, 5000);
	}

	static Intent at(Class<? extends Activity> screen, int position) {
		// position_of_data is the row index that the screens read; 0 is the first stored camera.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("position_of_data", position);
	}

	/** Slides a SlipButton to on or off as a finger does. */
	static void slide(View button, boolean on) {
		// Both events share one timestamp and y = 1; only the x of the up event differs.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// For on, the up lands at x 46 after a down at x 1, a 45-pixel move to the right; for off,
		// it lands on the down point, so there is no move at all.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, on ? 46 : 1, 1, 0));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static List<String> favorites() {
		// loadCameras runs first so the list reflects what the switches just wrote to storage, not
		// an earlier load.
		manager().loadCameras();
		List<String> ids = new ArrayList<String>();
		// Integer.valueOf(1).equals only matches an Integer 1, so a row whose favorite column is
		// missing, null or of another type is not counted; the ids keep cameraList's order.
		for (Map<String, ?> camera : manager().cameraList)
			if (Integer.valueOf(1).equals(camera.get("favorite"))) ids.add((String) camera.get("dev_id"));
		return ids;
	}

	@Test
	public void rowTapOpensSettingsWhoseEntriesOpenTheirScreens() throws Exception {
		ShadowDCamAPI.addCamera(A, "888888");
		// Only B has a lockPassword, and B is the camera the row tap below opens.
		ShadowDCamAPI.addCamera(B, "888888").lockPassword = "7391";
		store(A, B);
		DevicesListActivity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listview);
		Await.until("rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 5000);
		// Position 1 is the second stored camera, B; the view is null and the id is 1.
		rows.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(DeviceSettingsActivity.class.getName(), open.getComponent().getClassName());

		DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, open).setup().get();
		// The title joins the edit string with the camera name derived in store.
		assertEquals(text(R.string.edit) + " cam FGHIJ", ((TextView) settings.findViewById(R.id.title)).getText().toString());
		// The entries are clicked only after the screen's hasLock flag turns true, so the lock
		// answer has arrived before the loop runs.
		Await.until("the camera's lock answer", () -> settings.hasLock, 5000);
		int[] entries = {R.id.change_info, R.id.change_para, R.id.change_network, R.id.remote_playback, R.id.alarm,
				R.id.move_detection, R.id.change_pwd, R.id.unlock_pwd, R.id.about};
		Class<?>[] screens = {ChangeDeviceInfoActivity.class, ChangeDeviceParaActivity.class,
				ChangeDeviceNetworkActivity.class, PictureManaActivity.class, AlarmActivity.class,
				MoveDetectionActivity.class, CreatChangePasActivity.class, ChangeLockActivity.class,
				AboutDeviceActivity.class};
		// entries and screens are parallel arrays; each click must start the screen at the same
		// index and pass position 1 on unchanged.
		for (int i = 0; i < entries.length; i++) {
			settings.findViewById(entries[i]).performClick();
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("position_of_data", -1));
		}
	}

	// The format dialog asks twice (again after a cancel or the back key), sends, shows the poll ticks and the
	// camera's result; a second format counts its ticks from zero again; a camera without SD card
	// is reported.
	@Test
	public void formatSdCardAsksSendsShowsProgressAndResult() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera(A, "888888");
		// The single recording is there so the test can see a format clear it.
		cam.recordings.add(new ShadowDCamAPI.Recording(2024, 5, 1, 10, 0, 0));
		cam.formatMs = 1500;
		store(A);
		DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 0)).setup().get();
		// Both cancels come after a first yes, so each one is made at the second question.
		settings.findViewById(R.id.sd_card_format).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_no).performClick();
		settings.findViewById(R.id.sd_card_format).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();

		// Each round reuses the same dialog object; the title goes from formattt to readyy after
		// the first yes, then to formating after the second.
		for (int round = 1; round <= 2; round++) {
			settings.findViewById(R.id.sd_card_format).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(text(R.string.formattt), settings.formatTitleView.getText().toString());
			dialog.findViewById(R.id.format_yes).performClick();
			assertEquals(text(R.string.readyy), settings.formatTitleView.getText().toString());
			dialog.findViewById(R.id.format_yes).performClick();
			assertEquals(text(R.string.formating), settings.formatTitleView.getText().toString());
			assertEquals(View.VISIBLE, settings.formatProgress.getVisibility());
			Await.until("a poll tick", () -> settings.formatProgress.getProgress() > 0, 5000);
			// The check runs as soon as the first tick lands, so exactly 1 shows that the count
			// did not carry on from round 1.
			assertEquals(1, settings.formatProgress.getProgress());
			Await.until("format result", () -> settings.formatedYesButton.getVisibility() == View.VISIBLE, 5000);
			assertEquals(text(R.string.format_success), settings.formatTitleView.getText().toString());
			assertTrue(cam.recordings.isEmpty());
			// formatedYesButton is the only button that appears with the result, and tapping it
			// closes the dialog.
			settings.formatedYesButton.performClick();
			assertTrue(!dialog.isShowing());
		}

		// With an SD card size of 0, the same two-yes flow must end on no_sdcard instead of
		// success.
		cam.sdCardMb = 0;
		settings.findViewById(R.id.sd_card_format).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.format_yes).performClick();
		dialog.findViewById(R.id.format_yes).performClick();
		Await.until("format result", () -> settings.formatedYesButton.getVisibility() == View.VISIBLE, 5000);
		assertEquals(text(R.string.no_sdcard), settings.formatTitleView.getText().toString());
	}

	// A status the camera sends again after the dialog shows its result (no card, a failure) only
	// updates the result.
	@Test
	public void formatStatusRepeatedAfterTheResult() throws Exception {
		// Without a card the first result is no_sdcard, and the later messages must change that
		// text.
		ShadowDCamAPI.addCamera(A, "888888").sdCardMb = 0;
		store(A);
		DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 0)).setup().get();
		settings.findViewById(R.id.sd_card_format).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		Await.until("format result", () -> settings.formatedYesButton.getVisibility() == View.VISIBLE, 5000);
		// What 68 carries is posted straight to the screen's messageHandler after the result
		// shows, once with first byte 3 and once with first byte 2.
		settings.messageHandler.obtainMessage(68, new byte[] {3, 0, 0, 0}).sendToTarget();
		settings.messageHandler.obtainMessage(68, new byte[] {2, 0, 0, 0}).sendToTarget();
		// Idling the main looper delivers both posted messages before the title is read;
		// afterwards it must read format_failed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.format_failed), settings.formatTitleView.getText().toString());
	}

	// Leaving the screen while the camera formats stops the poll ticks.
	@Test
	public void leavingDuringAFormatStopsThePolls() throws Exception {
		// A 60 s format keeps the camera busy well past the end of the test, so only leaving the
		// screen can stop the polls.
		ShadowDCamAPI.addCamera(A, "888888").formatMs = 60000;
		store(A);
		ActivityController<DeviceSettingsActivity> screen = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 0)).setup();
		DeviceSettingsActivity settings = screen.get();
		settings.findViewById(R.id.sd_card_format).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.format_yes).performClick();
		Await.until("a poll tick", () -> settings.pollCount > 0, 5000);
		screen.pause().stop().destroy();
		// The count is read after destroy and compared after 1.5 s of idling; any poll still
		// running would raise it.
		int ticks = settings.pollCount;
		Await.idle(1500);
		assertEquals(ticks, settings.pollCount);
	}

	@Test
	public void favoriteSwitchLeavesOneFavoriteOrNone() throws Exception {
		ShadowDCamAPI.addCamera(A, "888888");
		ShadowDCamAPI.addCamera(B, "888888");
		store(A, B);
		DeviceSettingsActivity a = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 0)).setup().get();
		slide(a.slipButton, true);
		// Sliding on the first screen marks only A as a favorite.
		assertEquals(List.of(A), favorites());

		DeviceSettingsActivity b = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 1)).setup().get();
		slide(b.slipButton, true);
		// Turning B on leaves B as the only favorite, so A's mark was cleared; turning B off then
		// leaves no favorite at all.
		assertEquals(List.of(B), favorites());
		slide(b.slipButton, false);
		assertEquals(List.of(), favorites());
	}

	@Test
	public void disconnectedCameraEntriesShowTheHintAndOpenNothing() throws Exception {
		// A was never added to ShadowDCamAPI, so store ends with it disconnected.
		store(A); // the library cannot reach it
		DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, at(DeviceSettingsActivity.class, 0)).setup().get();
		for (int entry : new int[] {R.id.change_network, R.id.about, R.id.move_detection, R.id.sd_card_format,
				R.id.alarm, R.id.change_pwd}) {
			// The toast is reset before each click, so each entry must raise the hint itself
			// rather than pass on a toast left by the one before.
			ShadowToast.reset();
			settings.findViewById(entry).performClick();
			assertEquals(text(R.string.disconnected_hint), toast());
			// None of these entries starts a screen while the camera is disconnected.
			assertNull(shadowOf(settings).getNextStartedActivity());
		}
	}
}
