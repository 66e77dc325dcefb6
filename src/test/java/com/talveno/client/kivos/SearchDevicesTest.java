/*
 * Tests the LAN search started from the add screen. ShadowDCamAPI registers four cameras, one of
 * them off the LAN, and one camera is already stored under a different spelling of its ID. The
 * search must list the three LAN cameras, mark the stored one as added, and refuse to pick it. A
 * pick must return the chosen camera's ID to AddDeviceActivity, which fills its form with it.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchDevicesTest {
	/**
	 * These three cameras are on the LAN, and the search is expected to list them in this order.
	 */
	static final String CAM1 = "KIVOS-000001-ABCDE", CAM2 = "KIVOS-000002-FGHIJ", CAM3 = "KIVOS-000003-KLMNO";
	Application app;
	SearchDevicesActivity search;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		ShadowDCamAPI.addCamera(CAM1, "888888");
		ShadowDCamAPI.addCamera(CAM2, "888888");
		ShadowDCamAPI.addCamera(CAM3, "888888");
		// With onLan false this camera stays out of the search, which leaves three rows.
		ShadowDCamAPI.addCamera("KIVOS-000009-OFFLN", "888888").onLan = false;
		// CAM1 is stored in lower case without dashes, and the search must still match it and mark
		// its row as added.
		DevicesListTest.store("Front door", "kivos000001abcde", "888888", null); // stored in another form
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * Waits up to 5 s for the list to hold exactly count child views, then reads the ID text of
	 * each one; a ListView has children only for rows it has laid out.
	 */
	List<String> awaitRows(int count) throws InterruptedException {
		ListView view = (ListView) search.findViewById(R.id.searched_devs);
		Await.until(count + " rows", () -> view.getChildCount() == count, 5000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			rows.add(((TextView) view.getChildAt(i).findViewById(R.id.devId_in_list)).getText().toString());
		return rows;
	}

	@Test
	public void searchListsCamerasMarksStoredOnesAndPickFillsAddForm() throws Exception {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.go_search).performClick();
		ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(SearchDevicesActivity.class.getName(), started.intent.getComponent().getClassName());
		search = Robolectric.buildActivity(SearchDevicesActivity.class, started.intent).setup().get();
		String added = app.getString(R.string.added);
		// CAM1's row shows the added label appended straight after the ID.
		assertEquals(List.of(CAM1 + added, CAM2, CAM3), awaitRows(3));
		// The found_devices format is filled with 3, not 4, so the off-LAN camera is not counted.
		assertEquals(String.format(app.getString(R.string.found_devices), 3), ShadowToast.getTextOfLatestToast());
		assertFalse(search.progressDialog.isShowing());

		ListView view = (ListView) search.findViewById(R.id.searched_devs);
		// Clicking the stored camera shows have_added and leaves the search open.
		view.performItemClick(view.getChildAt(0), 0, 0);
		assertEquals(app.getString(R.string.have_added), ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		// The third row is CAM3, and picking it finishes the search with RESULT_OK.
		view.performItemClick(view.getChildAt(2), 2, 2);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The test passes the search's result to the add screen by hand, with the intent the add
		// screen started.
		shadowOf(add).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(CAM3, add.devIdInput.getText().toString());
		// The name field also receives the ID when it is filled from a search.
		assertEquals(CAM3, add.cameraNameInput.getText().toString());
	}
}
