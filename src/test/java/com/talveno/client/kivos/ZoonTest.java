/*
 * Tests ZoonActivity opened with an imagePath extra: one-finger panning, two-finger zoom, deleting
 * the picture, and opening for a file that does not exist. Pictures live in a TemporaryFolder.
 * Touches are built as raw MotionEvents and dispatched to the image view, and the image matrix is
 * compared before and after each gesture.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talveno.host.Host;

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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The picture viewer's second form, started by its intent with "imagePath". */
@RunWith(RobolectricTestRunner.class)
public class ZoonTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit deletes the folder and its files after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		Host.start(app);
	}

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void pansZoomsAndDeletesThePicture() throws Exception {
		File picture = folder.newFile("KIVOS-000001-ABCDE_20240102_030405.png");
		// ImageIO writes a real 640 by 480 PNG for the activity to decode.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", picture);
		Intent intent = new Intent(app, ZoonActivity.class).putExtra("imagePath", picture.getPath());
		ZoonActivity zoon = Robolectric.buildActivity(ZoonActivity.class, intent).setup().get();
		ImageView image = zoon.findViewById(R.id.myImage);
		// The matrix values before any touch are the baseline for the pan.
		float[] start = values(image);

		// One finger drags the picture by (30, 50).
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 130, 150);
		touch(image, MotionEvent.ACTION_UP, 130, 150);
		float[] moved = values(image);
		assertEquals(start[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
		// Translation must move by the finger's travel: 130 - 100 = 30 on x and 150 - 100 = 50 on
		// y.
		assertEquals(start[Matrix.MTRANS_Y] + 50, moved[Matrix.MTRANS_Y], 0.01);

		// Two fingers spreading from 100 to 200 px apart double its scale.
		touch(image, MotionEvent.ACTION_DOWN, 100, 200);
		// The second pointer goes down at index 1, so the two pointers start 100 px apart (x 100
		// and 200).
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
		// The pointers move to x 50 and 250, now 200 px apart, a ratio of 200 / 100 = 2.
		touch(image, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
		touch(image, MotionEvent.ACTION_UP, 50, 200);
		// The scale is compared with its value after the pan, which the pan did not change.
		assertEquals(2 * moved[Matrix.MSCALE_X], values(image)[Matrix.MSCALE_X], 0.01);

		// Delete removes the file and tells the caller so, with result code 24.
		zoon.findViewById(R.id.btn2).performClick();
		// btn2 deletes the file from disk.
		assertFalse(picture.exists());
		assertTrue(zoon.isFinishing());
		// The caller is told of the deletion by result code 24 and the delet extra.
		assertEquals(24, shadowOf((Activity) zoon).getResultCode());
		assertTrue(shadowOf((Activity) zoon).getResultIntent().getBooleanExtra("delet", false));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so a missing file gives no bitmap
	public void opensForAPictureThatIsGone() throws Exception {
		// The path points into the folder but no file is ever created there.
		Intent intent = new Intent(app, ZoonActivity.class).putExtra("imagePath", new File(folder.getRoot(), "gone.png").getPath());
		ZoonActivity zoon = Robolectric.buildActivity(ZoonActivity.class, intent).setup().get();
		// btn1 still finishes the activity although no bitmap was decoded.
		zoon.findViewById(R.id.btn1).performClick();
		assertTrue(zoon.isFinishing());
	}

	/**
	 * Returns the nine matrix values in the order Matrix.MTRANS_X, MSCALE_X and the other Matrix
	 * indices expect.
	 */
	private static float[] values(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	/**
	 * xy holds one x, y pair per pointer, and pointer ids follow that order from 0; with an odd
	 * length the last value is dropped.
	 */
	private static void touch(ImageView view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both 0, pressure and size are 1, and the remaining fields
		// are 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
