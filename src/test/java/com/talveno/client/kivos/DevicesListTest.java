/*
 * Robolectric tests of the device list screen. Each test registers two cameras with the host
 * library, stores them in CameraManager as the add screen does, builds DevicesListActivity and
 * waits until the rows show the expected state texts. The tests check row contents and snapshots,
 * taps that open the settings and live screens, deleting in edit mode, an edit toggle made before
 * the list arrives, the exit dialog and the menu reconnect, the favorite camera's live view on the
 * first load only, and a camera that rejects its password.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DevicesListTest {
	// Ids of this test only: a CameraManager left by an earlier test may reconnect its own cameras once more.
	final String cam1 = "KIVOS-" + (100000 + new Random().nextInt(900000)) + "-ABCDE", cam2 = cam1.replace("ABCDE", "FGHIJ");
	Application app;
	ActivityController<DevicesListActivity> controller;
	DevicesListActivity list;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		ShadowDCamAPI.addCamera(cam1, "888888");
		ShadowDCamAPI.addCamera(cam2, "888888");
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/** Stores a camera as the Add screen does, with the extra columns the app writes elsewhere. */
	static void store(String name, String id, String pwd, ContentValues extra) {
		// The caller's ContentValues is filled in place, and any name, id or password it already
		// holds is overwritten; passing null starts from an empty set.
		ContentValues values = extra != null ? extra : new ContentValues();
		values.put("cam_name", name);
		values.put("dev_id", id);
		values.put("dev_pwd", pwd);
		CameraManager.getInstance(RuntimeEnvironment.getApplication()).insertCamera(values);
	}

	void start() {
		// setup() runs the whole lifecycle up to a visible activity, so rows can be laid out.
		controller = Robolectric.buildActivity(DevicesListActivity.class).setup();
		list = controller.get();
	}

	View row(int i) {
		ListView view = (ListView) list.findViewById(R.id.listview);
		// getChildAt counts only the views on screen, so this can return null while the list is
		// still empty.
		return view.getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void awaitStates(String... states) throws InterruptedException {
		// Waits up to 10 s until the list has exactly one child per expected state and each row's
		// state text matches in order, so a missing or extra row keeps the wait going.
		Await.until("rows " + String.join(",", states), () -> {
			ListView view = (ListView) list.findViewById(R.id.listview);
			if (view.getChildCount() != states.length) return false;
			for (int i = 0; i < states.length; i++)
				if (!states[i].equals(text(view.getChildAt(i), R.id.state))) return false;
			return true;
		}, 10000);
	}

	@Test
	public void storedCamerasLoadConnectAndOpenTheirScreens() throws Exception {
		// A 32x24 bitmap is stored as PNG bytes in the snapshot1 column of cam1 only; cam2 has no
		// snapshot and must fall back to the www_dev drawable.
		Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.RGB_565);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues withSnapshot = new ContentValues();
		withSnapshot.put("snapshot1", png.toByteArray());
		store("Front door", cam1, "888888", withSnapshot);
		store("Garden", cam2, "888888", null);
		start();
		String connected = app.getString(R.string.connected);
		awaitStates(connected, connected);
		assertEquals("Front door", text(row(0), R.id.camera_name));
		assertEquals("Garden", text(row(1), R.id.camera_name));
		ImageView snap0 = (ImageView) row(0).findViewById(R.id.snapshot), snap1 = (ImageView) row(1).findViewById(R.id.snapshot);
		assertTrue(snap0.getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.www_dev, shadowOf(snap1.getDrawable()).getCreatedFromResId());
		// Outside edit mode the favorite mark is invisible on a camera that is not a favorite, and
		// the delete indicator is gone.
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.favorites).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.indicator).getVisibility());

		ListView view = (ListView) list.findViewById(R.id.listview);
		// Tapping the row opens settings, while tapping the row's snapshot opens the live view;
		// both carry row index 1.
		view.performItemClick(row(1), 1, 1);
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(1, settings.getIntExtra("position_of_data", -1));
		snap1.performClick();
		Intent live = shadowOf(list).getNextStartedActivity();
		assertEquals(DeviceLiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(1, live.getIntExtra("position_of_data", -1));
	}

	@Test
	public void editModeDeleteAsksThenRemovesTheCamera() throws Exception {
		store("Front door", cam1, "888888", null);
		store("Garden", cam2, "888888", null);
		start();
		String connected = app.getString(R.string.connected);
		awaitStates(connected, connected);
		// btn1 switches the list into edit mode; the short idle lets the rows redraw before their
		// views are read.
		list.findViewById(R.id.btn1).performClick();
		Await.idle(200);
		View indicator = row(0).findViewById(R.id.indicator);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.del_layout).getVisibility());
		indicator.performClick(); // asks: the confirm button shows
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.del_layout).getVisibility());
		// Both cameras are still stored until the confirm button is tapped.
		assertEquals(2, list.deviceManager.listDeviceIds().size());
		row(0).findViewById(R.id.confirm_delete).performClick();
		awaitStates(connected);
		assertEquals("Garden", text(row(0), R.id.camera_name));
		assertEquals(1, list.deviceManager.listDeviceIds().size());
		assertEquals(cam2, list.deviceManager.listDeviceIds().get(0));
		// Deleting cam1 also leaves no session open to it in the host library.
		assertEquals(0, ShadowDCamAPI.openSessions(cam1));
	}

	@Test
	public void editTappedTwiceBeforeTheListArrives() throws Exception {
		store("Front door", cam1, "888888", null);
		// The lifecycle stops before visible(), so the rows are not laid out yet when edit is
		// tapped twice.
		controller = Robolectric.buildActivity(DevicesListActivity.class).create().start().postCreate(null).resume();
		list = controller.get();
		list.findViewById(R.id.btn1).performClick(); // resumed: the list is loading on its threads
		list.findViewById(R.id.btn1).performClick();
		controller.visible();
		awaitStates(app.getString(R.string.connected));
		// Once the list shows, the indicator is gone, so the second tap undid the first.
		assertEquals(View.GONE, row(0).findViewById(R.id.indicator).getVisibility());
	}

	@Test
	public void backAsksBeforeExitAndMenuReconnects() throws Exception {
		store("Front door", cam1, "888888", null);
		start();
		String connected = app.getString(R.string.connected), disconnected = app.getString(R.string.disconnected);
		awaitStates(connected);

		// The exit dialog reuses the format dialog's title, yes and no views.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.sure_exit), ((TextView) dialog.findViewById(R.id.format_title)).getText().toString());
		dialog.findViewById(R.id.format_no).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(list.isFinishing());
		// A second back press shows the same dialog object again, and only its yes finishes the
		// activity.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.format_yes).performClick();
		assertTrue(list.isFinishing());

		// Dropping the session turns the row to disconnected; menu item 10 must bring it back to
		// connected.
		ShadowDCamAPI.dropSession(cam1);
		awaitStates(disconnected);
		shadowOf(list).clickMenuItem(10);
		awaitStates(connected);
	}

	@Test
	public void favoriteCameraOpensItsLiveViewOnFirstLoadOnly() throws Exception {
		store("Front door", cam1, "888888", null);
		ContentValues favorite = new ContentValues();
		// Only Garden, the second row, is stored with favorite set to 1.
		favorite.put("favorite", 1);
		store("Garden", cam2, "888888", favorite);
		start();
		Await.until("live view", () -> shadowOf(list).peekNextStartedActivity() != null, 10000);
		Intent live = shadowOf(list).getNextStartedActivity();
		assertEquals(DeviceLiveActivity.class.getName(), live.getComponent().getClassName());
		// The live view started on load is flagged isFavorite.
		assertTrue(live.getBooleanExtra("isFavorite", false));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.favorites).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.favorites).getVisibility());
		assertEquals("Garden", list.deviceManager.getFavoriteCamera().get("cam_name"));
		// After a pause and resume, 3.5 s of idling must start no second live view, so the
		// auto-open happens on the first load only.
		controller.pause().resume();
		Await.idle(3500);
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsDisconnectedAndPictureTapSaysOffline() throws Exception {
		// A password other than the one registered with the host leaves the first row disconnected
		// while the second one connects.
		store("Front door", cam1, "wrong", null);
		store("Garden", cam2, "888888", null);
		start();
		awaitStates(app.getString(R.string.disconnected), app.getString(R.string.connected));
		// Tapping the picture of an offline camera shows the offline toast instead of starting a
		// screen.
		row(0).findViewById(R.id.snapshot).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
	}
}
