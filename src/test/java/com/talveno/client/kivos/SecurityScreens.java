/*
 * Provides the shared set-up for the security tests. ShadowDCamAPI registers one camera with
 * password 12345678, the camera is stored, and setUp waits until CameraManager holds a handle for
 * it. The helpers open the security menu from the settings screen, fill the password fields, press
 * save and wait for the camera's answer in a dialog, and read stored columns after a reload.
 * next() builds each screen from the intent the previous screen started, so each call must follow
 * a click that starts exactly that screen.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The security tests' set-up: one stored camera, connected; the security screens reached as the app joins them. */
abstract class SecurityScreens {

	/**
	 * The same ID is registered on the fake camera side and stored in the app.
	 */
	static final String ID = "KIVOS-000016-LOCKS";

	Application app;
	CameraManager manager;
	/**
	 * The registered camera; tests read its password fields to see what reached it.
	 */
	ShadowDCamAPI.Camera cam;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		cam = ShadowDCamAPI.addCamera(ID, "12345678");
		manager = CameraManager.getInstance(app);
		DevicesListTest.store("Door", ID, "12345678", null);
		// getHandle stays negative until this refresh has connected the stored camera.
		manager.refreshDevices(true);
		Await.until("connected", () -> manager.getHandle(ID) >= 0, 5000);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/** The settings screen's security entry; waits until the camera has answered the lock query. */
	CreatChangePasActivity security() throws Exception {
		// Position 0 is the only stored camera.
		Intent i = new Intent(app, DeviceSettingsActivity.class).putExtra("position_of_data", 0);
		DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, i).setup().get();
		settings.findViewById(R.id.change_pwd).performClick();
		CreatChangePasActivity menu = next(settings, CreatChangePasActivity.class);
		View lock = menu.findViewById(R.id.test_pass);
		// The menu routes its lock entry by the camera's answer, so both visibility and
		// lockStateKnown must hold before the menu is used.
		Await.until("lock state", () -> lock.getVisibility() == View.VISIBLE && menu.lockStateKnown, 3000);
		return menu;
	}

	/**
	 * The assertion fails unless the next started activity is of the given type; the intent is
	 * taken, so each call needs its own start.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types the current password, the new one and its repeat. */
	static void fill(Activity a, String current, String next, String repeat) {
		type(a, R.id.current_pwd, current);
		type(a, R.id.new_pass, next);
		type(a, R.id.confirm_pwd, repeat);
	}

	/** Clicks save and waits for the camera's answer in the dialog; returns the dialog. */
	static Dialog save(Activity a) throws Exception {
		// btn2 is the save button on every password screen.
		a.findViewById(R.id.btn2).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// update_yes becomes visible only once the answer has arrived in the latest dialog.
		Await.until("camera's answer", () -> d.findViewById(R.id.update_yes).getVisibility() == View.VISIBLE, 3000);
		return d;
	}

	static String text(Dialog d) {
		return ((TextView) d.findViewById(R.id.updata_success)).getText().toString();
	}

	/**
	 * Reloads the cameras first, so a value written after the last load is visible; row 0 as in
	 * security().
	 */
	String stored(String column) {
		manager.loadCameras();
		return (String) ((Map) manager.getCamera(0)).get(column);
	}
}
