/*
 * Covers PlaybackListActivity: the remote list of recordings the connected camera reports for a
 * day, the local list of downloaded .avi files in iHome/videos, downloads with a progress dialog,
 * opening and deleting local files, and the refusals and failures a download can meet. setUp
 * registers one camera with two recordings from today, at 8:00:00 and 9:30:15, and waits until the
 * manager holds a handle for it. Tests start the list for device entry 0 and poll for rows,
 * because the lists fill in asynchronously. Each row's text comes from its R.id.time view.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Only CAM1 is registered; CAM2 names local files that belong to another camera.
	 */
	static final String CAM1 = "KIVOS-000001-ABCDE", CAM2 = "KIVOS-000002-FGHIJ";
	static final File VIDEOS = new File(Host.SDCARD, "iHome/videos");
	Application app;
	ShadowDCamAPI.Camera camera;
	/**
	 * Set once when the test object is created, so the recordings and the expected names use the
	 * same day.
	 */
	Calendar today = Calendar.getInstance();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		camera = ShadowDCamAPI.addCamera(CAM1, "888888");
		camera.recordings.add(recording(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 8, 0, 0));
		camera.recordings.add(recording(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 9, 30, 15));
		connect(app);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	static ShadowDCamAPI.Recording recording(int year, int month, int day, int hour, int minute, int second) {
		return new ShadowDCamAPI.Recording(year, month, day, hour, minute, second);
	}

	/** Stores the camera as the Add screen does and lets the manager load and connect it. */
	static void connect(Application app) throws InterruptedException {
		CameraManager manager = CameraManager.getInstance(app);
		DevicesListTest.store("Front door", CAM1, "888888", null);
		manager.refreshDevices(true);
		// A handle of 0 or more means the camera is connected; waiting for it lets the remote list
		// be queried straight away.
		Await.until("connected", () -> manager.getHandle(CAM1) >= 0, 10000);
	}

	static PlaybackListActivity start(Application app) {
		Intent intent = new Intent(app, PlaybackListActivity.class).putExtra("position_of_data", 0);
		return Robolectric.buildActivity(PlaybackListActivity.class, intent).setup().get();
	}

	static List<String> rows(PlaybackListActivity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		// Counts the rows the ListView has laid out as children, not the adapter's count.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.time)).getText().toString());
		return rows;
	}

	static void awaitRows(PlaybackListActivity activity, int listId, int n) throws InterruptedException {
		// Waits until exactly n rows are laid out; a list that has more than n also keeps it
		// waiting.
		Await.until(n + " rows", () -> rows(activity, listId).size() == n, 10000);
	}

	String todayAt(String time) {
		// No zero padding: on 5 May 2024, todayAt("8:0:0") gives "2024-5-5_8:0:0.avi", the way the
		// list names recordings.
		return today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + "_" + time + ".avi";
	}

	@Test
	public void todaysRecordingsListedAndOneDownloadedWithProgress() throws Exception {
		PlaybackListActivity activity = start(app);
		awaitRows(activity, R.id.playbacks, 2);
		// Oldest first, and no local files yet.
		assertEquals(List.of(todayAt("8:0:0"), todayAt("9:30:15")), rows(activity, R.id.playbacks));
		assertEquals(0, rows(activity, R.id.local_list).size());

		camera.recordings.get(1).seconds = 60; // about 2 MB, some 5 s of transfer, so the progress shows
		ListView remote = (ListView) activity.findViewById(R.id.playbacks);
		remote.getChildAt(1).findViewById(R.id.down_rec).performClick();
		Await.until("progress shown", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 20000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String done = app.getString(R.string.down_suc);
		Await.until("download done", () -> done.equals(ShadowToast.getTextOfLatestToast()), 30000);
		// Saved as the camera id, an underscore and the row's name in iHome/videos, byte for byte
		// the recording's data.
		File file = new File(VIDEOS, CAM1 + "_" + todayAt("9:30:15"));
		assertArrayEquals(camera.recordings.get(1).data, Files.readAllBytes(file.toPath()));
		assertFalse(progress.isShowing());
		// The last message is a percentage, two spaces and the Downloading text; the dialog is
		// closed once the download is done.
		assertTrue(shadowOf(progress).getMessage().toString(), shadowOf(progress).getMessage().toString().matches("\\d+%  Downloading ....."));
		awaitRows(activity, R.id.local_list, 1);
		assertEquals(file.getName(), rows(activity, R.id.local_list).get(0));
	}

	@Test
	public void localFilesOfTheCameraOpenWithAViewIntentAndDeleteAfterConfirm() throws Exception {
		VIDEOS.mkdirs();
		// Two CAM1 files on different days and one CAM2 file; only the CAM1 pair may be listed.
		File first = new File(VIDEOS, CAM1 + "_2024-5-17_10:0:0.avi"), second = new File(VIDEOS, CAM1 + "_2024-5-18_11:0:0.avi");
		for (File f : new File[] {first, second, new File(VIDEOS, CAM2 + "_2024-5-17_10:0:0.avi")})
			Files.write(f.toPath(), new byte[] {1, 2, 3});
		PlaybackListActivity activity = start(app);
		awaitRows(activity, R.id.local_list, 2);
		List<String> rows = rows(activity, R.id.local_list);
		assertTrue(rows.contains(first.getName()) && rows.contains(second.getName()));

		ListView local = (ListView) activity.findViewById(R.id.local_list);
		// The position is looked up so the test does not depend on the local list's order.
		int at = rows.indexOf(second.getName());
		local.performItemClick(local.getChildAt(at), at, at);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(second), view.getData());
		// A tap hands the file to another app through ACTION_VIEW, typed video/mp4.
		assertEquals("video/mp4", view.getType());

		// The long click goes straight to the listener; the negative button must keep the file.
		local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(at), at, at);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Await.idle(100);
		assertTrue(second.exists());
		local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(at), at, at);
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming deletes only that file, shows the delete_success toast and leaves one row.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.idle(100);
		assertFalse(second.exists());
		assertTrue(first.exists());
		assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		awaitRows(activity, R.id.local_list, 1);
		assertEquals(first.getName(), rows(activity, R.id.local_list).get(0));
	}

	@Test
	public void downloadRefusedWhenTheFileIsAlreadyHereOrGoneFromTheCard() throws Exception {
		VIDEOS.mkdirs();
		// A local copy of the 8:00:00 recording already exists under the name a download would
		// use.
		File here = new File(VIDEOS, CAM1 + "_" + todayAt("8:0:0"));
		Files.write(here.toPath(), new byte[] {1, 2, 3});
		PlaybackListActivity activity = start(app);
		awaitRows(activity, R.id.playbacks, 2);
		ListView remote = (ListView) activity.findViewById(R.id.playbacks);
		remote.getChildAt(0).findViewById(R.id.down_rec).performClick();
		Await.idle(500);
		// The download is refused with the downed toast, and the 3-byte file is left as it was.
		assertEquals(app.getString(R.string.downed), ShadowToast.getTextOfLatestToast());
		assertEquals(3, here.length());

		camera.recordings.remove(1); // the card lost it after the list came
		remote.getChildAt(1).findViewById(R.id.down_rec).performClick();
		// This toast is a literal string, not a resource; no progress dialog is shown, the
		// downloading flag ends cleared and no file is written.
		Await.until("not found", () -> "don't find this record file".equals(ShadowToast.getTextOfLatestToast()), 5000);
		Await.idle(500);
		assertFalse(activity.downloading);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(new File(VIDEOS, CAM1 + "_" + todayAt("9:30:15")).exists());
	}

	/**
	 * Unlike the picture test's chooseDate this does not idle the looper, so callers wait with
	 * Await afterwards.
	 */
	static void query(Dialog dialog, String year, String month, String day) {
		((EditText) dialog.findViewById(R.id.time_year)).setText(year);
		((EditText) dialog.findViewById(R.id.time_month)).setText(month);
		((EditText) dialog.findViewById(R.id.time_day)).setText(day);
		dialog.findViewById(R.id.time_yes).performClick();
	}

	@Test
	public void dateDialogAsksTheCameraForThatDay() throws Exception {
		// Recordings on 17 May 2024 at 10:00:00 and 23:59:59, plus one at midnight on 18 May that
		// a query for the 17th must leave out.
		camera.recordings.add(recording(2024, 5, 17, 10, 0, 0));
		camera.recordings.add(recording(2024, 5, 17, 23, 59, 59));
		camera.recordings.add(recording(2024, 5, 18, 0, 0, 0));
		PlaybackListActivity activity = start(app);
		awaitRows(activity, R.id.playbacks, 2);
		activity.findViewById(R.id.filterrr).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Month 13 is rejected with the not_numberss toast, and the dialog stays open.
		query(dialog, "2024", "13", "1");
		Await.idle(100);
		assertEquals(app.getString(R.string.not_numberss), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		query(dialog, "2024", "5", "17");
		assertFalse(dialog.isShowing());
		// Only the two 17 May recordings, in time order: 23:59:59 falls inside the day and
		// 00:00:00 on the 18th does not.
		Await.until("that day", () -> rows(activity, R.id.playbacks).equals(List.of("2024-5-17_10:0:0.avi", "2024-5-17_23:59:59.avi")), 5000);

		activity.findViewById(R.id.filterrr).performClick();
		// A day with no recordings gives the not_in_oneday toast and empties the remote list.
		query(ShadowDialog.getLatestDialog(), "2024", "5", "16");
		Await.until("none that day", () -> app.getString(R.string.not_in_oneday).equals(ShadowToast.getTextOfLatestToast()), 5000);
		Await.idle(300);
		assertEquals(0, rows(activity, R.id.playbacks).size());
	}

	@Test
	public void withoutACameraEveryLocalFileIsListed() throws Exception {
		VIDEOS.mkdirs();
		for (String cam : new String[] {CAM1, CAM2})
			Files.write(new File(VIDEOS, cam + "_2024-5-17_10:0:0.avi").toPath(), new byte[] {1, 2, 3});
		// Without a "position_of_data" extra no camera is chosen, so the files of both cameras are
		// listed.
		PlaybackListActivity activity = Robolectric.buildActivity(PlaybackListActivity.class, new Intent(app, PlaybackListActivity.class)).setup().get();
		awaitRows(activity, R.id.local_list, 2);
	}

	/** Starts the list, lets the host's storage change, then asks for the 9:30:15 recording. */
	ActivityController<PlaybackListActivity> download(Runnable storage) throws Exception {
		// One second keeps the transfer short, so the storage change alone decides the outcome.
		camera.recordings.get(1).seconds = 1;
		ActivityController<PlaybackListActivity> controller = Robolectric.buildActivity(PlaybackListActivity.class,
				new Intent(app, PlaybackListActivity.class).putExtra("position_of_data", 0)).setup();
		awaitRows(controller.get(), R.id.playbacks, 2);
		// Runs after the remote rows arrive and before the download click, so only the download
		// meets the changed storage.
		storage.run();
		((ListView) controller.get().findViewById(R.id.playbacks)).getChildAt(1).findViewById(R.id.down_rec).performClick();
		// The controller is returned so each test can take the activity down itself.
		return controller;
	}

	@Test
	public void downloadFailsWhenItsFileCannotBeWritten() throws Exception {
		// a folder, not empty, where the file should be
		ActivityController<PlaybackListActivity> controller = download(() -> new File(VIDEOS, CAM1 + "_" + todayAt("9:30:15") + "/x").mkdirs());
		String failed = app.getString(R.string.down_failed);
		// The down_failed toast appears, and afterwards the download dialog must not be left
		// showing.
		Await.until("failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
		Await.idle(500);
		assertFalse(controller.get().downloadDialog != null && controller.get().downloadDialog.isShowing());
		controller.pause().stop().destroy();
	}

	@Test
	public void downloadWithoutStorageSaysSo() throws Exception {
		// With external storage unmounted, the download is answered with the literal "SD Card"
		// toast.
		ActivityController<PlaybackListActivity> controller = download(() -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED));
		Await.until("told", () -> "SD Card".equals(ShadowToast.getTextOfLatestToast()), 10000);
		controller.pause().stop().destroy();
	}
}
