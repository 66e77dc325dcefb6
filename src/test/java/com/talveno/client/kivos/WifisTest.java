/*
 * Tests WifisActivity, which lists the phone's own Wi-Fi scan and returns the chosen network. The
 * first test feeds scan results through the shadow WifiManager and the results broadcast. It runs
 * main-looper tasks until two rows appear, then picks a row and reads the returned SSID and
 * security code. The second test pins getSecurityType's code for each capabilities string.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talveno.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The phone's own Wi-Fi scan to pick a network, returned to the caller. */
@RunWith(RobolectricTestRunner.class)
public class WifisTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		Host.start(app);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void listsThePhonesScanAndReturnsTheChosenNetwork() throws Exception {
		WifisActivity wifis = Robolectric.buildActivity(WifisActivity.class, new Intent(app, WifisActivity.class)).setup().get();
		// A progress dialog is showing while the first scan runs.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The scan started on resume finishes: the phone's Wi-Fi service has results and says so.
		// (Tasks run one by one: the screen starts a new scan for every result it gets.)
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The SSID is given in quotes here, and the result later carries it as plain Home.
		shadowOf(wifiManager).setScanResults(Arrays.asList(
				scan("\"Home\"", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50),
				scan("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70)));
		// This broadcast is how the activity learns that results are ready.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ListView list = wifis.findViewById(R.id.wifis_list);
		// The loop runs at most 50 tasks, so it ends even if the rows never appear, and it stops
		// as soon as two rows are laid out.
		for (int i = 0; i < 50 && list.getChildCount() < 2; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();

		// The dialog is dismissed once results have arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Cafe", ((TextView) list.getChildAt(1).findViewById(R.id.text_ssid)).getText().toString());
		// text_other shows the BSSID, two spaces, and the signal level.
		assertEquals("aa:bb:cc:dd:ee:02  -70", ((TextView) list.getChildAt(1).findViewById(R.id.text_other)).getText().toString());

		// Row 0 is the Home network.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(wifis.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wifis).getResultCode());
		Intent result = shadowOf(wifis).getResultIntent();
		assertEquals("Home", result.getStringExtra("ssid"));
		// 10 is the code for [WPA2-PSK-CCMP][ESS], the same code the second test's table gives it.
		assertEquals(10, result.getIntExtra("capabilities", 0));
	}

	@Test
	public void securityCodeFollowsTheCapabilities() {
		// The activity is only constructed, because getSecurityType runs without the lifecycle or
		// a layout.
		WifisActivity wifis = Robolectric.buildActivity(WifisActivity.class).get();
		String[] capabilities = {"[WPA2-PSK-CCMP][ESS]", "[WPA2-PSK-TKIP][ESS]", "[WPA2-EAP-CCMP][ESS]",
				"[WPA2-EAP-TKIP][ESS]", "[WPA-PSK-CCMP][ESS]", "[WPA-PSK-TKIP][ESS]", "[WPA-EAP-CCMP][ESS]",
				"[WPA-EAP-TKIP][ESS]", "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]", "[WEP][ESS]", "[ESS]", "[WPA-PSK][ESS]"};
		// The codes pair with the capabilities by index: mixed WPA/WPA2 gets 10 like plain
		// WPA2-PSK-CCMP, WEP gets 2, open gets 1, and WPA-PSK with no cipher gets -1.
		int[] codes = {10, 11, 7, 6, 8, 9, 5, 4, 10, 2, 1, -1};
		for (int i = 0; i < codes.length; i++)
			assertEquals(capabilities[i], codes[i], wifis.getSecurityType(scan("x", "aa:bb:cc:dd:ee:ff", capabilities[i], -60)));
	}

	/**
	 * Builds a ScanResult by setting its public fields; the other fields keep their defaults.
	 */
	private static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.capabilities = capabilities;
		result.level = level;
		return result;
	}
}
