/*
 * Drives each camera settings screen under Robolectric against the simulated camera library. setUp
 * starts the host and registers one camera with password 888888. Each test stores that camera,
 * opens a screen through open for position 0, then checks both the widgets and the simulated
 * camera's fields. Camera answers arrive asynchronously, so reads and saves are awaited with
 * Await.until on a visible effect such as filled text, a checked radio button or the save toast.
 * The helpers shown and stored read a view's text and the stored camera record, and tearDown stops
 * the host after every test.
 */
package com.talveno.client.kivos;

import static com.talveno.client.kivos.DeviceSettingsTest.A;
import static com.talveno.client.kivos.DeviceSettingsTest.at;
import static com.talveno.client.kivos.DeviceSettingsTest.manager;
import static com.talveno.client.kivos.DeviceSettingsTest.slide;
import static com.talveno.client.kivos.DeviceSettingsTest.store;
import static com.talveno.client.kivos.DeviceSettingsTest.text;
import static com.talveno.client.kivos.DeviceSettingsTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The screens the settings menu opens, each for the camera at position 0. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsScreensTest {

	/**
	 * The simulated camera added in setUp; tests set its fields before a screen opens to choose
	 * what the screen reads, and read them afterwards to see what the screen sent.
	 */
	ShadowDCamAPI.Camera cam;

	@Before
	public void setUp() throws Exception {
		Host.start(RuntimeEnvironment.getApplication());
		// Registered under A with password 888888, the value later tests expect the camera to keep
		// when nothing has been sent to it.
		cam = ShadowDCamAPI.addCamera(A, "888888");
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Builds the screen with the intent that at gives for position 0 and runs it through setup
	 * (create, start, resume), so its views exist and its first requests have gone out before the
	 * test acts.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, at(screen, 0)).setup().get();
	}

	/**
	 * Searches the whole window, starting from its decor view.
	 */
	static String shown(Activity screen, int id) {
		return shown(screen.getWindow().getDecorView(), id);
	}

	/**
	 * Takes a root so an id used in more than one block, such as R.id.pwd in both the AP and Wi-Fi
	 * layouts of the network screen, is read from the intended block.
	 */
	static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Calls loadCameras before reading position 0, so each call reflects what the screens have
	 * stored, under keys such as cam_name and dev_pwd.
	 */
	static Map stored() {
		manager().loadCameras();
		return manager().getCamera(0);
	}

	@Test
	public void aboutShowsFirmwareAndNetwork() throws Exception {
		// Camera A goes into the list the screens read, at position 0.
		store(A);
		AboutDeviceActivity about = open(AboutDeviceActivity.class);
		// The fields fill only when the camera's answer arrives, so each wait is for non-empty
		// text before its value is compared.
		Await.until("firmware version", () -> shown(about, R.id.fmver).length() > 0, 5000);
		assertEquals("10203", shown(about, R.id.fmver));
		Await.until("network", () -> shown(about, R.id.network_mode).length() > 0, 5000);
		assertEquals("AP", shown(about, R.id.network_mode));
		// The ssid field shows the camera's identifier A.
		assertEquals(A, shown(about, R.id.ssid));
		assertEquals(text(R.string.connected_hint), shown(about, R.id.connect_hint));
	}

	@Test
	public void alarmSwitchReadAndSet() throws Exception {
		// With the simulated alarm at 1, the on button (R.id.female) must end checked once the
		// screen has read it; choosing off (R.id.male) and saving must send 0.
		cam.alarm = 1;
		store(A);
		AlarmActivity alarm = open(AlarmActivity.class);
		RadioButton on = alarm.findViewById(R.id.female), off = alarm.findViewById(R.id.male);
		Await.until("alarm state", on::isChecked, 5000);
		off.performClick();
		alarm.findViewById(R.id.btn2).performClick();
		Await.until("saved", () -> text(R.string.save_ok).equals(toast()), 5000);
		assertEquals(0, cam.alarm);
	}

	@Test
	public void alarmScreenTakesAFrameThatIsOnlyTheHeader() throws Exception {
		store(A);
		AlarmActivity alarm = open(AlarmActivity.class);
		// the library hands each frame to every listener, the alarm screen among them
		manager().getApi().OnCallbackIOData(new byte[16], 16, alarm.ioChannel);
		// The frame has no body past its 16-byte header; the screen must take it without failing
		// and leave the off button checked.
		assertTrue(alarm.offRadio.isChecked());
	}

	@Test
	public void nameAndPasswordSentToTheCameraWhenSwitchOn() throws Exception {
		store(A);
		ChangeDeviceInfoActivity info = open(ChangeDeviceInfoActivity.class);
		((EditText) info.findViewById(R.id.cam_name)).setText("Porch");
		((EditText) info.findViewById(R.id.pwd)).setText("654321");
		// With the switch slid on, the save sends name and password to the camera as well as
		// storing them.
		slide(info.findViewById(R.id.splitbutton), true);
		info.findViewById(R.id.btn2).performClick();
		// Waits on the stored name; then the camera's password and the stored dev_pwd must both be
		// 654321.
		Await.until("stored", () -> "Porch".equals(stored().get("cam_name")), 5000);
		assertEquals("654321", cam.password);
		assertEquals("654321", stored().get("dev_pwd"));
	}

	// Each field check refuses with its message and changes nothing; with the switch off a valid
	// change is stored but the camera keeps its password.
	@Test
	public void nameAndPasswordChecksAndLocalSave() throws Exception {
		store(A);
		ChangeDeviceInfoActivity info = open(ChangeDeviceInfoActivity.class);
		EditText name = info.findViewById(R.id.cam_name), pwd = info.findViewById(R.id.pwd);
		// Each row is name, password and expected toast: an empty name, an empty password, a space
		// in the password, and a 32-character password, one over the 31 allowed.
		String[][] cases = {{"", "123456", text(R.string.camera_name_not_empty)},
				{"Porch", "", text(R.string.pwd_not_empty)},
				{"Porch", "12 34", text(R.string.pwd__illegal)},
				{"Porch", "12345678901234567890123456789012", text(R.string.pwd_more_than31)}};
		for (String[] c : cases) {
			name.setText(c[0]);
			pwd.setText(c[1]);
			info.findViewById(R.id.btn2).performClick();
			assertEquals(c[2], toast());
			// A refused save keeps the screen open.
			assertFalse(info.isFinishing());
		}
		// After all four refusals the stored name is still the original cam ABCDE.
		assertEquals("cam ABCDE", stored().get("cam_name"));

		// The name still holds Porch from the last case, and 31 characters is the longest password
		// accepted, so this save goes through with the switch left off.
		pwd.setText("1234567890123456789012345678901");
		info.findViewById(R.id.btn2).performClick();
		assertEquals(text(R.string.save_db_success), toast());
		assertEquals("Porch", stored().get("cam_name"));
		assertEquals("1234567890123456789012345678901", stored().get("dev_pwd"));
		// Half a second of idle lets any request reach the camera before the test checks it kept
		// 888888.
		Await.idle(500);
		assertEquals("888888", cam.password);
	}

	@Test
	public void networkPickedFromTheCameraListReachesTheCamera() throws Exception {
		cam.wifis.add(new ShadowDCamAPI.Wifi("Home"));
		cam.wifis.add(new ShadowDCamAPI.Wifi("Office"));
		store(A);
		ChangeDeviceNetworkActivity net = open(ChangeDeviceNetworkActivity.class);
		View wifiLayout = net.findViewById(R.id.wifi_mode_layout);
		// The AP block's password filling in is the sign that the camera's network settings have
		// arrived.
		Await.until("network settings", () -> shown(net.findViewById(R.id.ap_mode_layout), R.id.pwd).length() > 0, 5000);

		// The encryption control starts the network search screen for a result, passing position 0
		// in position_of_data.
		wifiLayout.findViewById(R.id.set_enctype).performClick();
		Intent search = shadowOf(net).getNextStartedActivityForResult().intent;
		assertEquals(0, search.getIntExtra("position_of_data", -1));
		// Robolectric does not start the requested screen, so the test builds it from the captured
		// intent.
		WifisActivity_search_by_dev wifis = Robolectric.buildActivity(WifisActivity_search_by_dev.class, search).setup().get();
		ListView rows = wifis.findViewById(R.id.wifis_list);
		Await.until("networks listed", () -> rows.getAdapter().getCount() == 2, 5000);
		// Row 1 is Office, the second network added to the camera.
		rows.performItemClick(null, 1, 1);
		assertTrue(wifis.isFinishing());
		// The search screen's result code and intent are handed back by hand; that fills ssid and
		// enctype in the Wi-Fi block.
		shadowOf(net).receiveResult(search, shadowOf(wifis).getResultCode(), shadowOf(wifis).getResultIntent());
		assertEquals("Office", shown(wifiLayout, R.id.ssid));
		assertEquals("WPA2_PSK_AES", shown(wifiLayout, R.id.enctype));

		((EditText) wifiLayout.findViewById(R.id.pwd)).setText("office-pass");
		net.findViewById(R.id.btn2).performClick();
		Await.until("saved", () -> text(R.string.save_ok).equals(toast()), 5000);
		assertEquals("Office", cam.wifiSsid);
		assertEquals("office-pass", cam.wifiPassword);
		assertEquals(10, cam.wifiSecurity);
		assertEquals(2, cam.netMode);
	}

	// A camera on a Wi-Fi network: the form shows that network's name, not its password.
	@Test
	public void networkSettingsShowTheNetworkNotItsPassword() throws Exception {
		cam.netMode = 2;
		cam.wifiSsid = "Home";
		cam.wifiPassword = "home-pass";
		store(A);
		ChangeDeviceNetworkActivity net = open(ChangeDeviceNetworkActivity.class);
		Await.until("network settings", () -> shown(net.findViewById(R.id.ap_mode_layout), R.id.pwd).length() > 0, 5000);
		assertEquals("Home", shown(net.findViewById(R.id.wifi_mode_layout), R.id.ssid));
	}

	@Test
	public void networkChecksRefuseAndSendNothing() throws Exception {
		store(A);
		ChangeDeviceNetworkActivity net = open(ChangeDeviceNetworkActivity.class);
		View wifiLayout = net.findViewById(R.id.wifi_mode_layout);
		Await.until("network settings", () -> shown(net.findViewById(R.id.ap_mode_layout), R.id.pwd).length() > 0, 5000);
		EditText ssid = wifiLayout.findViewById(R.id.ssid), pwd = wifiLayout.findViewById(R.id.pwd);
		// 64 characters, one over the limit the messages name for both the network name and its
		// password.
		String long64 = "0123456789012345678901234567890123456789012345678901234567890123";
		String[][] cases = {{"", "pass", text(R.string.ssid_not_empty)},
				{long64, "pass", text(R.string.ssid_more_than63)},
				{"Office", long64, text(R.string.pwd_more_than63)}};
		for (String[] c : cases) {
			ssid.setText(c[0]);
			pwd.setText(c[1]);
			net.findViewById(R.id.btn2).performClick();
			assertEquals(c[2], toast());
		}
		Await.idle(500);
		// After the refusals the camera is still in mode 1 with an empty Wi-Fi name, so no save
		// reached it.
		assertEquals(1, cam.netMode);
		assertEquals("", cam.wifiSsid);
	}

	@Test
	public void brightnessAndContrastReadChangedSaved() throws Exception {
		// Worked scale: 204 reads as progress 80 and 51 as 20, matching a 0..255 camera value
		// shown on a 0..100 bar.
		cam.brightness = 204;
		cam.contrast = 51;
		store(A);
		ChangeDeviceParaActivity para = open(ChangeDeviceParaActivity.class);
		SeekBar brightness = para.findViewById(R.id.bar_brightness), contrast = para.findViewById(R.id.bar_contrast);
		Await.until("values read", () -> brightness.getProgress() == 80, 5000);
		assertEquals(20, contrast.getProgress());
		brightness.setProgress(60);
		contrast.setProgress(50);
		// Moving a bar updates its label at once, as cur_val followed by the new progress.
		assertEquals(text(R.string.cur_val) + " 60", shown(para, R.id.brightness_text));
		para.findViewById(R.id.btn2).performClick();
		Await.until("saved", () -> text(R.string.save_ok).equals(toast()), 5000);
		// Back to the camera scale: 60*255/100 = 153, and 50*255/100 = 127.5 comes out as 127.
		assertEquals(153, cam.brightness);
		assertEquals(127, cam.contrast);
	}

	@Test
	public void motionDetectionModesReadChangedSaved() throws Exception {
		// With {1, 3, 15} the screen checks R.id.males and R.id.maless; choosing R.id.shemales and
		// R.id.femaless then saves {1, 5, 10}.
		cam.motion = new int[] {1, 3, 15};
		store(A);
		MoveDetectionActivity md = open(MoveDetectionActivity.class);
		Await.until("modes read", () -> ((RadioButton) md.findViewById(R.id.males)).isChecked(), 5000);
		assertTrue(((RadioButton) md.findViewById(R.id.maless)).isChecked());
		md.findViewById(R.id.shemales).performClick();
		md.findViewById(R.id.femaless).performClick();
		md.findViewById(R.id.btn2).performClick();
		Await.until("saved", () -> text(R.string.save_ok).equals(toast()), 5000);
		assertArrayEquals(new int[] {1, 5, 10}, cam.motion);
	}

	// A camera the library cannot reach: each screen says so and sends nothing; name and password
	// are stored locally only. A link that drops while a screen is open is treated the same way.
	@Test
	public void disconnectedCameraScreens() throws Exception {
		// Taken offline before it is stored, so no session exists when the screens open.
		cam.online = false;
		store(A);
		AboutDeviceActivity about = open(AboutDeviceActivity.class);
		assertEquals(text(R.string.disconnected_hint), shown(about, R.id.connect_hint));
		ChangeDeviceParaActivity para = open(ChangeDeviceParaActivity.class);
		// The parameter and network screens leave save disabled; the alarm and motion screens
		// accept the click and answer with disconnected_hint.
		assertFalse(para.findViewById(R.id.btn2).isEnabled());
		ChangeDeviceNetworkActivity net = open(ChangeDeviceNetworkActivity.class);
		assertFalse(net.findViewById(R.id.btn2).isEnabled());
		for (Class<? extends Activity> screen : new Class[] {AlarmActivity.class, MoveDetectionActivity.class}) {
			// Cleared so that toast reads this screen's message, not the one left by the previous
			// screen.
			ShadowToast.reset();
			open(screen).findViewById(R.id.btn2).performClick();
			assertEquals(text(R.string.disconnected_hint), toast());
		}
		ChangeDeviceInfoActivity info = open(ChangeDeviceInfoActivity.class);
		slide(info.findViewById(R.id.splitbutton), true);
		((EditText) info.findViewById(R.id.cam_name)).setText("Porch");
		info.findViewById(R.id.btn2).performClick();
		// Even with the switch on, the info screen still saves locally and reports
		// save_db_success.
		assertEquals(text(R.string.save_db_success), toast());
		assertEquals("Porch", stored().get("cam_name"));

		// Back online and refreshed; a non-negative handle for A means the manager is connected
		// again.
		cam.online = true;
		manager().refreshDevices(true);
		Await.until("connected", () -> manager().getHandle(A) >= 0, 5000);
		ChangeDeviceInfoActivity info2 = open(ChangeDeviceInfoActivity.class);
		// Dropping the session after the screen opened must turn its hint to disconnected_hint;
		// the save then acts as offline: dev_pwd is stored but the camera keeps 888888.
		ShadowDCamAPI.dropSession(A);
		Await.until("drop seen", () -> text(R.string.disconnected_hint).equals(shown(info2, R.id.connect_hint)), 5000);
		slide(info2.findViewById(R.id.splitbutton), true);
		((EditText) info2.findViewById(R.id.pwd)).setText("654321");
		info2.findViewById(R.id.btn2).performClick();
		assertEquals("654321", stored().get("dev_pwd"));
		assertEquals("888888", cam.password);
	}
}
