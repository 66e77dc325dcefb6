/*
 * Drives the picture browser and its full-screen viewer against PNG snapshots written under the
 * iHome folder. setUp registers one camera and waits until the manager has loaded it as entry 0,
 * which start() then selects through the "position_of_data" extra. Helpers read the pages back as
 * file names, fill in the date dialog and build multi-touch events. With them the tests check
 * paging, device and date filtering, enlargement, zoom and pan, delete with its result code, and
 * bitmap recycling. tearDown stops the host after each test.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import app.data.model.PictureEntry;

import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	/**
	 * Only CAM1 is registered with the camera API; pictures named for CAM2 exist to show they are
	 * filtered out.
	 */
	static final String CAM1 = "KIVOS-000001-ABCDE", CAM2 = "KIVOS-000002-FGHIJ";
	static final File IHOME = new File(Host.SDCARD, "iHome");
	Application app;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		ShadowDCamAPI.addCamera(CAM1, "888888");
		CameraManager manager = CameraManager.getInstance(app);
		DevicesListTest.store("Front door", CAM1, "888888", null);
		manager.refreshDevices(true);
		// The activity reads camera 0 when it starts, so setUp waits here until the stored camera
		// has been loaded before any test builds it.
		Await.until("camera loaded", () -> manager.getCamera(0) != null, 5000);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/** A snapshot as the live view saves it: iHome/<devId>_<yyyyMMdd_HHmmss>.png. */
	static File picture(String devId, String time) throws Exception {
		// A fresh card has no iHome folder; mkdirs simply returns false when it already exists.
		IHOME.mkdirs();
		File file = new File(IHOME, devId + "_" + time + ".png");
		// A blank 160 by 120 RGB image; the viewer tests use these dimensions to compute the
		// centred offsets.
		ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	PictureManaActivity start() {
		Intent intent = new Intent(app, PictureManaActivity.class).putExtra("position_of_data", 0);
		// setup() runs create, start and resume, so the date dialog is already showing when this
		// returns.
		return Robolectric.buildActivity(PictureManaActivity.class, intent).setup().get();
	}

	/** The file names on each page of the ViewPager. */
	static List<List<String>> pages(PictureManaActivity activity) {
		List<List<String>> pages = new ArrayList<List<String>>();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.langsi_popup_viewpager);
		// The loop assumes pageViews holds the page roots in the pager adapter's order, so index p
		// selects that page's grid.
		for (int p = 0; p < pager.getAdapter().getCount(); p++) {
			GridView grid = (GridView) ((View) activity.pageViews.get(p)).findViewById(R.id.langsi_popup_gridview);
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				names.add(new File(((PictureEntry) grid.getAdapter().getItem(i)).getPath()).getName());
			pages.add(names);
		}
		return pages;
	}

	static void chooseDate(Dialog dialog, String year, String month, String day) {
		((EditText) dialog.findViewById(R.id.time_year)).setText(year);
		((EditText) dialog.findViewById(R.id.time_month)).setText(month);
		((EditText) dialog.findViewById(R.id.time_day)).setText(day);
		// Idling the main looper runs the work the OK click posted, so callers can assert dialog
		// state, toasts and pages as soon as this returns.
		dialog.findViewById(R.id.time_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void picturesOfTheCameraInPagesOfFourEnlargeAndOpen() throws Exception {
		// Five CAM1 pictures, 20240517_100000 through 100004; at four per page they fill one page
		// and put one on a second.
		for (int i = 0; i < 5; i++) picture(CAM1, "20240517_10000" + i);
		picture(CAM2, "20240517_110000");
		PictureManaActivity activity = start();
		Dialog dateDialog = ShadowDialog.getLatestDialog();
		assertTrue(dateDialog.isShowing());
		// Dismissing with time_no keeps all of the camera's pictures, with no date filter.
		dateDialog.findViewById(R.id.time_no).performClick();
		assertFalse(dateDialog.isShowing());

		List<List<String>> pages = pages(activity);
		// Five CAM1 pictures give pages of 4 and 1; the CAM2 picture is not counted.
		assertEquals(2, pages.size());
		assertEquals(4, pages.get(0).size());
		assertEquals(1, pages.get(1).size());
		for (List<String> page : pages) for (String name : page) assertTrue(name, name.startsWith(CAM1 + "_"));

		GridView grid = (GridView) ((View) activity.pageViews.get(0)).findViewById(R.id.langsi_popup_gridview);
		// The third cell is the same picture as pages.get(0).get(2), which the path check below
		// relies on.
		View item = grid.getChildAt(2);
		item.findViewById(R.id.langsi_popup_item_layout).performClick();
		View pager = activity.findViewById(R.id.langsi_popup_viewpager), enlarged = activity.findViewById(R.id.enlargementttt);
		// Tapping a cell hides the pager and shows the enlarged view in its place.
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.VISIBLE, enlarged.getVisibility());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.enlargement)).getDrawable();

		// A tap on the enlarged view opens PhotoViewer with the picture's path under "imagePath".
		enlarged.performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		String path = viewer.getStringExtra("imagePath");
		assertEquals("/mnt/sdcard/iHome/" + pages.get(0).get(2), path);
		// The enlarged bitmap was decoded from that same path, so the enlargement and the viewer
		// show one picture.
		assertEquals(path, shadowOf(shown.getBitmap()).getCreatedFromPath());
	}

	@Test
	public void deviceAndDateFiltersDecideThePages() throws Exception {
		// Eight CAM1 pictures on 17 May, one on 18 May and one CAM2 picture on 17 May: nine belong
		// to the camera, giving three pages (4, 4, 1) before any filter.
		for (int i = 0; i < 8; i++) picture(CAM1, "20240517_09000" + i);
		picture(CAM1, "20240518_090000");
		picture(CAM2, "20240517_090009");
		PictureManaActivity activity = start();
		Dialog dateDialog = ShadowDialog.getLatestDialog();
		// 30 February is not a real date, so the datatishi toast appears.
		chooseDate(dateDialog, "2024", "2", "30");
		assertEquals(app.getString(R.string.datatishi), ShadowToast.getTextOfLatestToast());
		// A year that is not a number leaves the dialog open and the pages unchanged: still three.
		chooseDate(dateDialog, "20x4", "5", "17");
		assertTrue(dateDialog.isShowing());
		assertEquals(3, pages(activity).size());
		// Filtering to 17 May drops the 18 May picture, leaving eight pictures in two full pages.
		chooseDate(dateDialog, "2024", "5", "17");
		assertFalse(dateDialog.isShowing());
		List<List<String>> pages = pages(activity);
		assertEquals(2, pages.size());
		assertEquals(4, pages.get(0).size());
		assertEquals(4, pages.get(1).size());
		for (List<String> page : pages) for (String name : page) assertTrue(name, name.startsWith(CAM1 + "_20240517_"));
	}

	/**
	 * One pointer for each x, y pair in xy, with ids 0, 1, and so on; for example
	 * touch(ACTION_MOVE, 0, 200, 200, 200) moves two pointers to (0, 200) and (200, 200).
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments give no meta or button state, precision 1, device 0, and no edge
		// flags, source or flags.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Reads one of the matrix's nine values, indexed by constants such as Matrix.MSCALE_X and
	 * MTRANS_X.
	 */
	static float value(Matrix matrix, int index) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[index];
	}

	@Test
	public void viewerZoomsPansAndDeletesAfterConfirmThenTheListReloads() throws Exception {
		// Five pictures on 17 May and one on 18 May; after filtering to 17 May that gives two
		// pages, of 4 and 1.
		for (int i = 0; i < 5; i++) picture(CAM1, "20240517_09000" + i);
		picture(CAM1, "20240518_090000");
		PictureManaActivity activity = start();
		chooseDate(ShadowDialog.getLatestDialog(), "2024", "5", "17");
		assertEquals(2, pages(activity).size());
		GridView grid = (GridView) ((View) activity.pageViews.get(0)).findViewById(R.id.langsi_popup_gridview);
		grid.getChildAt(0).findViewById(R.id.langsi_popup_item_layout).performClick();
		activity.findViewById(R.id.enlargementttt).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		File file = new File(request.getStringExtra("imagePath"));
		// The viewer is built from the very intent the list started, so its result can be fed back
		// to the list later.
		PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, request).setup().get();
		View topBar = viewer.findViewById(R.id.top_bar), image = viewer.findViewById(R.id.myImage);

		assertEquals(View.INVISIBLE, topBar.getVisibility());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 101, 201));
		assertEquals(View.VISIBLE, topBar.getVisibility()); // a tap shows the bar
		assertEquals(1f, value(viewer.matrix, Matrix.MSCALE_X), 0.001f);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// The pointer index 1 is shifted into the action, adding a second pointer at (150, 200),
		// 50 px from the first.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200));
		// Both pointers move until they are 200 px apart; 200 / 50 gives the scale of 4 asserted
		// below.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 200, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 200, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 200));
		assertEquals(4f, value(viewer.matrix, Matrix.MSCALE_X), 0.001f); // pinch from 50 to 200 px apart
		float x = value(viewer.matrix, Matrix.MTRANS_X);
		// Dragging one finger 30 px to the right must move the x translation by exactly 30 at the
		// new scale.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 200));
		assertEquals(x + 30, value(viewer.matrix, Matrix.MTRANS_X), 0.001f);

		viewer.findViewById(R.id.btn2).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.delete), ((android.widget.TextView) confirm.findViewById(R.id.format_title)).getText().toString());
		confirm.findViewById(R.id.format_no).performClick();
		assertTrue(file.exists());
		viewer.findViewById(R.id.btn2).performClick();
		confirm.findViewById(R.id.format_yes).performClick();
		assertFalse(file.exists());
		assertTrue(viewer.isFinishing());
		// 24 is the code the list is sent back after a delete; receiveResult delivers it to the
		// list as onActivityResult would.
		assertEquals(24, shadowOf(viewer).getResultCode());
		shadowOf(activity).receiveResult(request, 24, shadowOf(viewer).getResultIntent());
		// After the reload the deleted name is gone and the pager is visible again instead of the
		// enlargement.
		List<List<String>> pages = pages(activity);
		assertEquals(1, pages.size()); // four left on the chosen day
		assertEquals(4, pages.get(0).size());
		assertFalse(pages.get(0).contains(file.getName()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.langsi_popup_viewpager).getVisibility());
	}

	@Test
	public void picturesListedFromTheDevicesOwnStorage() throws Exception {
		// External storage now points at the temp folder, so the picture is only found if the
		// listing follows the storage directory that Environment reports.
		ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
		File file = new File(folder.newFolder("iHome"), CAM1 + "_20240517_100000.png");
		ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", file);
		PictureManaActivity activity = start();
		// Exactly one page holding exactly that one picture.
		assertEquals(List.of(List.of(file.getName())), pages(activity));
		GridView grid = (GridView) ((View) activity.pageViews.get(0)).findViewById(R.id.langsi_popup_gridview);
		assertEquals(file.getPath(), ((PictureEntry) grid.getAdapter().getItem(0)).getPath());
	}

	@Test
	public void aRecycledGridCellShowsItsOwnPicture() throws Exception {
		for (int i = 0; i < 2; i++) picture(CAM1, "20240517_10000" + i);
		PictureManaActivity activity = start();
		GridView grid = (GridView) ((View) activity.pageViews.get(0)).findViewById(R.id.langsi_popup_gridview);
		// Item 0's view is passed back as the convertView for item 1, the way a scrolling grid
		// recycles cells; the cell must then show item 1's bitmap, not item 0's.
		View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) recycled.findViewById(R.id.langsi_popup_app_icon)).getDrawable();
		assertEquals(((PictureEntry) grid.getAdapter().getItem(1)).getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
	}

	static PhotoViewer viewer(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class).putExtra("imagePath", path);
		return Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
	}

	@Test
	public void viewerKeepsTheSmallPictureCentred() throws Exception {
		// A 160 by 120 picture, smaller than the display, so the viewer centres it.
		PhotoViewer viewer = viewer(picture(CAM1, "20240517_100000").getPath());
		View image = viewer.findViewById(R.id.myImage);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// A 60 px vertical drag must not move it off centre; the translation stays at half the
		// spare width and height, for example (480 - 120) / 2 = 180 on a 480 px tall display.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 260));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 260));
		assertEquals((viewer.displayMetrics.heightPixels - 120) / 2f, value(viewer.matrix, Matrix.MTRANS_Y), 0.001f);
		assertEquals((viewer.displayMetrics.widthPixels - 160) / 2f, value(viewer.matrix, Matrix.MTRANS_X), 0.001f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so a missing file gives no bitmap
	public void viewerOpensForAPictureThatIsGone() throws Exception {
		// This file is never written, so decoding yields no bitmap; a tap must still show the top
		// bar.
		PhotoViewer viewer = viewer(new File(IHOME, CAM1 + "_20240517_100000.png").getPath());
		View image = viewer.findViewById(R.id.myImage);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 101, 201));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_bar).getVisibility());
	}
}
