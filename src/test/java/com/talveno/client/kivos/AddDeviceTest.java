/*
 * Each test starts Host, registers one fake camera with password secret12, and drives
 * AddDeviceActivity by filling its three inputs and clicking btn2. A refusal is checked through
 * the latest toast and the screen staying open; an accepted save through the screen finishing and
 * the stored id list. The scan tests draw a real QR code into a temporary PNG, pass its path to
 * CaptureActivity and hand the capture result back to the Add screen.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	static final String CAM = "KIVOS-000003-KLMNO";
	Application app;
	AddDeviceActivity add;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		ShadowDCamAPI.addCamera(CAM, "secret12");
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	void startAdd() throws InterruptedException {
		add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		// Runs the main looper for up to 5 s until the Add screen has set deviceIdList, before any
		// save is tried.
		Await.until("stored ids", () -> add.deviceIdList != null, 5000);
	}

	void save(String name, String id, String pwd) {
		add.cameraNameInput.setText(name);
		add.devIdInput.setText(id);
		add.pwdInput.setText(pwd);
		add.findViewById(R.id.btn2).performClick();
	}

	/**
	 * A refused save must show the given message as the latest toast and leave the screen open.
	 */
	void assertRefused(String message) {
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void addedCameraIsStoredListedConnectedAndPushServerTold() throws Exception {
		ActivityController<DevicesListActivity> controller = Robolectric.buildActivity(DevicesListActivity.class).setup();
		DevicesListActivity list = controller.get();
		// The list screen must log in to the push server once before the Add screen is opened from
		// its btn2.
		Await.until("login", () -> Host.push.logins().size() == 1, 5000);
		list.findViewById(R.id.btn2).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(AddDeviceActivity.class.getName(), started.intent.getComponent().getClassName());
		controller.pause().stop();

		add = Robolectric.buildActivity(AddDeviceActivity.class, started.intent).setup().get();
		// askListOnLogin is turned on before saving; the push server is then expected to receive a
		// camera list mapping the new id to the name Porch.
		Host.push.setAskListOnLogin(true);
		save("Porch", CAM, "secret12");
		assertTrue(add.isFinishing());
		// A successful save finishes with result code 112, and the list's device manager already
		// holds the id before the result is delivered.
		assertEquals(112, shadowOf(add).getResultCode());
		assertEquals(Collections.singletonList(CAM), list.deviceManager.listDeviceIds());
		Await.until("camera list", () -> Host.push.cameraList() != null, 5000);
		assertEquals(Collections.singletonMap(CAM, "Porch"), Host.push.cameraList());

		// Once the result is delivered and the list is restarted, a single row must show the
		// connected string within 10 s and carry the name Porch.
		shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		controller.restart().resume();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		String connected = app.getString(R.string.connected);
		Await.until("row connected", () -> rows.getChildCount() == 1
				&& connected.equals(((TextView) rows.getChildAt(0).findViewById(R.id.state)).getText().toString()), 10000);
		assertEquals("Porch", ((TextView) rows.getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
	}

	@Test
	public void eachCheckRefusesWithItsMessageAndThirtyOneCharactersPass() throws Exception {
		startAdd();
		// 32 characters is the first refused length; the 31-character prefix of the same array is
		// accepted at the end.
		char[] longPwd = new char[32];
		Arrays.fill(longPwd, 'a');
		// Each row holds name, id, password and the expected toast: an empty name, a blank id, an
		// id with an underscore or a non-ASCII letter, and a password that is empty, contains a
		// space or a non-ASCII letter, or is 32 characters long.
		String[][] cases = {
				{"", CAM, "secret12", app.getString(R.string.camera_name_not_empty)},
				{"Porch", "  ", "secret12", app.getString(R.string.device_id_not_empty)},
				{"Porch", "KIVOS_000003", "secret12", app.getString(R.string.device_id_illegal)},
				{"Porch", "KIVOS-00000\u00e4", "secret12", app.getString(R.string.device_id_illegal)},
				{"Porch", CAM, "", app.getString(R.string.pwd_not_empty)},
				{"Porch", CAM, "sec ret", app.getString(R.string.pwd__illegal)},
				{"Porch", CAM, "secr\u00e9t", app.getString(R.string.pwd__illegal)},
				{"Porch", CAM, new String(longPwd), app.getString(R.string.pwd_more_than31)},
		};
		for (String[] c : cases) {
			save(c[0], c[1], c[2]);
			assertRefused(c[3]);
		}
		// None of the refused saves may store anything.
		assertTrue(add.cameraManager.listDeviceIds().isEmpty());
		save("Porch", CAM, new String(longPwd, 0, 31));
		assertTrue(add.isFinishing());
		assertEquals(Collections.singletonList(CAM), add.cameraManager.listDeviceIds());
	}

	@Test
	public void duplicateIdIsRefusedInAnyCaseOrWithoutHyphens() throws Exception {
		// The camera is stored beforehand, so its id in lower case or without hyphens counts as
		// the same id and is refused. An id that differs in its last letter is accepted and stored
		// after the first one.
		DevicesListTest.store("Porch", CAM, "secret12", null);
		startAdd();
		String message = app.getString(R.string.device_id_added);
		for (String id : new String[] {CAM, "kivos-000003-klmno", "KIVOS000003KLMNO"}) {
			save("Other", id, "secret12");
			assertRefused(message);
		}
		save("Other", "KIVOS-000003-KLMNP", "secret12");
		assertTrue(add.isFinishing());
		assertEquals(Arrays.asList(CAM, "KIVOS-000003-KLMNP"), add.cameraManager.listDeviceIds());
	}

	/** Scans a QR code holding text with the capture screen and hands its result to the Add screen. */
	void scan(String text) throws Exception {
		// The 240x240 matrix is painted black on white, pixel by pixel, into an RGB image, because
		// ImageIO writes BufferedImage and not BitMatrix.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
		File file = File.createTempFile("qrcode", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);

		add.findViewById(R.id.go_scandd).performClick();
		ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		// The file's path goes into the path extra of the intent the Add screen started; the
		// capture screen built from it must finish with RESULT_OK.
		started.intent.putExtra("path", file.getPath());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(add).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
	}

	@Test
	public void scannedQrCodeFillsTheForm() throws Exception {
		startAdd();
		// A 17-character scan fills both the id and the name with the scanned text, and the
		// password with 88888888.
		scan("KIVS-000004-PQRST");
		Await.until("form filled", () -> add.devIdInput.getText().length() > 0, 5000);
		assertEquals("KIVS-000004-PQRST", add.devIdInput.getText().toString());
		assertEquals("KIVS-000004-PQRST", add.cameraNameInput.getText().toString());
		assertEquals("88888888", ((EditText) add.findViewById(R.id.pwd)).getText().toString());
	}

	@Test
	public void scanShorterThanAnIdIsRefusedAsIllegal() throws Exception {
		startAdd();
		// A 9-character scan is refused with the illegal-id toast, and the id field stays empty.
		scan("KIVS-0004");
		assertRefused(app.getString(R.string.device_id_illegal));
		assertEquals("", add.devIdInput.getText().toString());
	}
}
