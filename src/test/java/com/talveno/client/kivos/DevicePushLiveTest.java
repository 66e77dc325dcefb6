package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 20: the live view's second form, started by its intent with "position_of_data". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePushLiveTest {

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
	public void showsTheCamerasVideoAndItsControlsReachTheCamera() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888");
		CameraManager manager = CameraManager.getInstance(app);
		DevicesListTest.store("Porch", cam.id, cam.password, null);
		manager.loadCameras();

		Intent intent = new Intent(app, DevicePushLiveActivity.class).putExtra("position_of_data", 0);
		ActivityController<DevicePushLiveActivity> controller = Robolectric.buildActivity(DevicePushLiveActivity.class, intent).setup();
		DevicePushLiveActivity live = controller.get();
		SurfaceView video = live.findViewById(R.id.video_view);
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(video.getHolder());
		assertEquals(String.format(live.getString(R.string.live), "Porch"), ((TextView) live.findViewById(R.id.title)).getText().toString());

		Await.until("a decoded frame", () -> live.mVideoThread != null && live.mVideoThread.hasFrame(), 15000);

		// The snapshot button saves the frame on screen: the camera's picture, a bright bar on a dark field.
		live.findViewById(R.id.snapshot).performClick();
		File iHome = new File(Host.SDCARD, "iHome");
		Await.until("the snapshot saved", () -> live.getString(R.string.screenshot_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
		Bitmap shot = BitmapFactory.decodeFile(iHome.listFiles()[0].getPath());
		assertEquals(320, shot.getWidth());
		int darkest = 255, brightest = 0;
		for (int x = 0; x < shot.getWidth(); x += 4) {
			int level = Color.green(shot.getPixel(x, 120));
			darkest = Math.min(darkest, level);
			brightest = Math.max(brightest, level);
		}
		assertTrue("bar " + brightest + " on field " + darkest, brightest - darkest > 60);

		// The record button starts a recording on the camera's SD card; its answer lights the red dot.
		live.findViewById(R.id.remote_rec).performClick();
		Await.until("the recording", () -> live.recording, 10000);
		assertEquals(1, cam.recordings.size());

		// The quality button asks the camera for HD; its answer turns the stream to 640x480.
		live.findViewById(R.id.normal_hd).performClick();
		Await.until("the camera in HD", () -> cam.resolution == 1, 10000);
		Await.until("HD frames", () -> live.mVideoThread.getBitmap() != null && live.mVideoThread.getBitmap().getWidth() == 640, 10000);
		controller.pause().stop().destroy();
	}
}
