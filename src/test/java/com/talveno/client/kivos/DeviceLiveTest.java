/*
 * Runs the live view against a simulated camera with Robolectric's native graphics. It checks
 * video drawing, audio, talk, snapshots, camera controls, the door keypad, product-type layouts,
 * and how the view stops its threads and clock. start registers and connects one camera named Door
 * before every test. open builds a DeviceLiveActivity from intent extras, destroying any earlier
 * one first, and hands the surface callbacks a holder whose canvas draws into a bitmap. Checks
 * wait with Await.until on a visible result; stop destroys the last open view, and packet and
 * keyFrame build video input by hand for the decoder tests here and in the push-view tests.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.talveno.host.Host;
import com.talveno.host.ShadowDCamAPI;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceLiveTest.PhoneSurface.class)
public class DeviceLiveTest {

	/** A phone's surface: Robolectric's holder hands out no canvas; this one draws into a bitmap. */
	@Implements(SurfaceView.class)
	public static class PhoneSurface extends ShadowSurfaceView {
		/**
		 * A 640 by 480 bitmap that every canvas from this holder draws into, so pixels persist
		 * from one frame to the next.
		 */
		final Bitmap screen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		/**
		 * Last string passed to drawText, which for the live view is its statistics line; volatile
		 * because tests poll it from the test thread while another thread may write it.
		 */
		volatile String text;
		/**
		 * Counts lockCanvas calls, one per frame drawn.
		 */
		volatile int frames;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				frames++;
				// Each lock returns a fresh Canvas on the same bitmap that records every text
				// before drawing it.
				return new Canvas(screen) {
					@Override
					public void drawText(String t, float x, float y, Paint paint) {
						text = t;
						super.drawText(t, x, y, paint);
					}
				};
			}
		};

		/**
		 * getHolder and getFakeSurfaceHolder return the same holder, so the activity and the
		 * test's surface callbacks share one object.
		 */
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/**
	 * Camera identifier; snapshot file names start with it.
	 */
	static final String ID = "KIVOS-000001-ABCDE";
	static final int WAIT = 20000; // the camera's answers slow down on a busy host
	Application app;
	CameraManager manager;
	ShadowDCamAPI.Camera cam;
	ActivityController<DeviceLiveActivity> controller;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.start(app);
		cam = ShadowDCamAPI.addCamera(ID, "888888");
		manager = CameraManager.getInstance(app);
		store(ID, "Door");
		manager.refreshDevices(true);
		// A non-negative handle means the manager holds a session with the camera.
		Await.until("camera connected", () -> manager.getHandle(ID) >= 0, WAIT);
	}

	@After
	public void stop() throws Exception {
		try {
			// Only a view still open is destroyed, and the finally block makes Host.stop run even
			// if the destroy throws.
			if (controller != null) controller.pause().stop().destroy();
		} finally {
			Host.stop();
		}
	}

	/**
	 * Stores the camera under the given name with password 888888; cameras take positions in the
	 * order they are stored.
	 */
	void store(String id, String name) {
		DevicesListTest.store(name, id, "888888", null);
	}

	DeviceLiveActivity open(Intent extras) {
		// Ends the previous view first, so at most one live view from this test is open at a time.
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(DeviceLiveActivity.class,
				new Intent(app, DeviceLiveActivity.class).putExtras(extras)).setup();
		DeviceLiveActivity live = controller.get();
		// Each registered callback is told the surface was created, using the holder that draws
		// into the bitmap.
		ShadowSurfaceView.FakeSurfaceHolder holder = surface(live).holder;
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		return live;
	}

	static PhoneSurface surface(DeviceLiveActivity live) {
		// The video view's shadow is the PhoneSurface named in @Config.
		return (PhoneSurface) Shadow.extract(live.videoView);
	}

	@Test
	public void liveViewDrawsVideoPlaysAudioTalksSnapsAndLeavesThumbnail() throws Exception {
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		PhoneSurface surface = surface(live);
		assertEquals("Live: Door", ((TextView) live.findViewById(R.id.title)).getText().toString());

		// The line must read N=1, then a bitrate, then a frame rate other than 0.00 (the negative
		// lookahead), so frames are being counted.
		Await.until("statistics line with a frame rate", () -> surface.text != null
				&& surface.text.matches("N=1, [0-9.]+kbps,  (?!0\\.00)[0-9.]+fps"), WAIT);
		assertNull("first frame clears the placeholder", live.videoView.getBackground());
		Await.until("audio played", () -> live.audioThread.frameCount > 0, WAIT);

		live.speakView.performClick();
		// More than three talk packets means at least four, so at least four 38-byte frames' worth
		// of bytes must have reached the camera.
		Await.until("talk data at the camera", () -> cam.talkPackets > 3, WAIT);
		assertTrue(cam.talkBytes >= 4 * 38);

		live.snapshotView.performClick();
		Await.until("snapshot toast", () -> ShadowToast.showedToast("Snapshot saved"), WAIT);
		// Snapshots go to iHome on the host's SD card: exactly one file, named with ID, an
		// eight-digit group and a six-digit group, and 320 pixels wide.
		File[] shots = new File(Host.SDCARD, "iHome").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().matches(ID + "_\\d{8}_\\d{6}\\.png"));
		assertEquals(320, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());

		// Closing the view stores a thumbnail in the camera's record under snapshot1; reloading
		// the list reads it back at 240 pixels high.
		controller.pause().stop().destroy();
		controller = null;
		manager.loadCameras();
		byte[] thumb = (byte[]) manager.getCamera(0).get("snapshot1");
		assertEquals(240, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getHeight());
	}

	@Test
	public void controlsReachTheCameraAndOtherScreens() throws Exception {
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		// A null background means the first frame has replaced the placeholder.
		Await.until("first frame", () -> live.videoView.getBackground() == null, WAIT);

		live.remoteRecView.performClick();
		Await.until("recording", () -> live.isRecording, WAIT);
		assertTrue(ShadowToast.showedToast("Recording started"));
		assertEquals(1, cam.recordings.size());

		live.normalHdView.performClick();
		Await.until("HD shown", () -> ShadowToast.showedToast("HD quality"), WAIT);
		assertFalse(live.isNormalMode);
		assertEquals(1, cam.resolution);

		// The same button toggles motion detection: the first press sets motion[0] to 1, the
		// second sets it back to 0.
		live.normalMobileButton.performClick();
		Await.until("motion detection on", () -> ShadowToast.showedToast("Setting changed"), WAIT);
		assertEquals(1, cam.motion[0]);
		live.normalMobileButton.performClick();
		Await.until("motion detection off", () -> cam.motion[0] == 0, WAIT);

		live.landscapeButton.performClick();
		// The landscape popup reads brightness and contrast from the camera and shows 50 for both.
		Await.until("camera's values in the popup", () -> live.brightnessBar.getProgress() == 50, WAIT);
		assertEquals("Contrast 50", live.contrastText.getText().toString());
		live.brightnessBar.setProgress(80);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener
		// itself, as a finished drag would.
		live.seekBarListener.onStopTrackingTouch(live.brightnessBar);
		live.contrastBar.setProgress(20);
		live.seekBarListener.onStopTrackingTouch(live.contrastBar);
		// 80 and 20 reach the camera as 204 and 51, on the same scale as the settings screen.
		Await.until("brightness and contrast at the camera", () -> cam.brightness == 204 && cam.contrast == 51, WAIT);

		live.photoButton.performClick();
		Intent pictures = shadowOf(live).getNextStartedActivity();
		assertEquals(PictureManaActivity.class.getName(), pictures.getComponent().getClassName());
		live.remoteVideoButton.performClick();
		Intent playback = shadowOf(live).getNextStartedActivity();
		assertEquals(PlaybackListActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(0, playback.getIntExtra("position_of_data", -1));
	}

	@Test
	public void productTypeChoosesTheControls() throws Exception {
		// Cameras sit at positions 0, 1 and 2 in the order stored: Door with its default product
		// type, Cleaner with type 2, Alarm with type 100.
		ShadowDCamAPI.Camera cleaner = ShadowDCamAPI.addCamera("KIVOS-000002-FGHIJ", "888888");
		cleaner.productType = 2;
		ShadowDCamAPI.Camera alarm = ShadowDCamAPI.addCamera("KIVOS-000003-KLMNO", "888888");
		alarm.productType = 100;
		store(cleaner.id, "Cleaner");
		store(alarm.id, "Alarm");
		manager.refreshDevices(true);
		Await.until("all connected", () -> manager.getHandle(cleaner.id) >= 0 && manager.getHandle(alarm.id) >= 0, WAIT);

		DeviceLiveActivity ptz = open(new Intent().putExtra("position_of_data", 0));
		Await.until("PTZ pads", () -> ptz.headCtrl.getVisibility() == View.VISIBLE, WAIT);
		assertEquals(View.VISIBLE, ptz.bodyCtrl.getVisibility());
		assertEquals(View.GONE, ptz.cleanerLayout.getVisibility());
		// The pad sends its command on press and 0 on release, so the camera's list must be
		// exactly [14, 0].
		touch(ptz.forwardView);
		Await.until("forward, then stop", () -> cam.ptzCommands.equals(Arrays.asList(14, 0)), WAIT);

		DeviceLiveActivity sweeper = open(new Intent().putExtra("position_of_data", 1));
		Await.until("cleaner pads", () -> sweeper.cleanerLayout.getVisibility() == View.VISIBLE, WAIT);
		assertEquals(View.GONE, sweeper.headCtrl.getVisibility());
		touch(sweeper.autoCleanView);
		Await.until("auto clean, then stop", () -> cleaner.ptzCommands.equals(Arrays.asList(19, 0)), WAIT);

		DeviceLiveActivity siren = open(new Intent().putExtra("position_of_data", 2));
		// The product type arrives from the camera after connecting, so the layout is checked only
		// once it reads 100.
		Await.until("alarm product", () -> siren.productType == 100, WAIT);
		assertEquals(View.GONE, siren.headCtrl.getVisibility());
		assertEquals(View.GONE, siren.cleanerLayout.getVisibility());
		siren.speakView.performClick();
		// On this type the speak button sounds the alarm instead of talking: alarmAudio is 1 and
		// no talk packets were sent.
		Await.until("speak button sounds the alarm", () -> siren.alarmOn, WAIT);
		assertEquals(1, alarm.alarmAudio);
		assertEquals(0, alarm.talkPackets);
	}

	/**
	 * A press at (1, 1) and a release 10 ms later, a short tap on a pad.
	 */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void doorKeypadTakesFourDigitsWithBackspace() throws Exception {
		cam.lockPassword = "2468";
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		Await.until("session", () -> live.sessionHandle >= 0, WAIT);
		live.openLockButton.performClick();
		View pad = live.passwordPopup.getContentView();
		// Trace: 2, 4, 7, then enter_11 removes the 7, leaving 24.
		press(pad, R.id.enter_2, R.id.enter_4, R.id.enter_7, R.id.enter_11);
		assertEquals("24", live.passwordEdit.getText().toString());
		press(pad, R.id.enter_6, R.id.enter_8, R.id.enter_1); // the fifth digit is refused
		// 6 and 8 complete 2468, which matches lockPassword, so the door opens and the field
		// empties.
		Await.until("door opened", () -> ShadowToast.showedToast("Door opened"), WAIT);
		assertEquals(1, cam.doorOpenings);
		assertEquals("", live.passwordEdit.getText().toString());

		live.openLockButton.performClick();
		// 1234 does not match, so the opening count stays at 1.
		press(pad, R.id.enter_1, R.id.enter_2, R.id.enter_3, R.id.enter_4);
		Await.until("wrong code refused", () -> ShadowToast.showedToast("The door could not be opened"), WAIT);
		assertEquals(1, cam.doorOpenings);

		// The open-door control asks for the code too.
		live.openDoorView.performClick();
		// The keypad pops up first; only the code entered next opens the door.
		assertTrue(live.passwordPopup.isShowing());
		press(pad, R.id.enter_2, R.id.enter_4, R.id.enter_6, R.id.enter_8);
		Await.until("door opened again", () -> cam.doorOpenings == 2, WAIT);
	}

	@Test
	public void workersStoppedBeforeTheirThreadsRunEnd() throws Exception {
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		Await.until("session", () -> live.sessionHandle >= 0, WAIT);
		// a quick release of the talk button, or leaving the view as its streams start
		AudioRecorder talk = new AudioRecorder(live);
		AudioPlayer sound = new AudioPlayer(live);
		VideoDecoder video = new VideoDecoder(live);
		// Each worker is stopped before its run starts; run must then return within five seconds
		// and send no talk packets.
		talk.stop();
		sound.stop();
		video.stop();
		assertEquals(Collections.emptyList(), stillRunning(talk, sound, video));
		assertEquals(0, cam.talkPackets);
	}

	/** Runs each worker on its own thread and names those still running after 5 s. */
	static List<String> stillRunning(Runnable... workers) throws InterruptedException {
		// Workers run one after another, each waited for up to 5 s, so three stuck workers take
		// about 15 s; daemon threads keep a stuck one from holding the JVM open.
		List<String> running = new ArrayList<String>();
		for (Runnable worker : workers) {
			Thread t = new Thread(worker);
			t.setDaemon(true);
			t.start();
			t.join(5000);
			if (t.isAlive()) running.add(worker.getClass().getSimpleName());
		}
		return running;
	}

	@Test
	public void newIntentForAnotherCameraConnectsThatCamera() throws Exception {
		ShadowDCamAPI.Camera gate = ShadowDCamAPI.addCamera("KIVOS-000002-FGHIJ", "888888");
		store(gate.id, "Gate");
		// Reloaded so the screen sees Gate at position 1.
		manager.loadCameras();
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		Await.until("session", () -> live.sessionHandle >= 0, WAIT);
		// The same activity receives an intent for position 1; it must move its session to Gate's
		// handle and change its title.
		controller.newIntent(new Intent(app, DeviceLiveActivity.class).putExtra("position_of_data", 1));
		Await.until("the new camera's session", () -> live.sessionHandle >= 0 && live.sessionHandle == manager.getHandle(gate.id), WAIT);
		assertEquals("Live: Gate", ((TextView) live.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void closedViewStopsItsClock() throws Exception {
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		controller.pause().stop().destroy();
		controller = null;
		// Samples the blinking dot 25 times over about 2.5 s after destroy; any change means the
		// clock still runs.
		boolean blink = live.isDrawingDot;
		for (int i = 0; i < 25; i++) {
			Await.idle(100);
			assertEquals("clock still ticking", blink, live.isDrawingDot);
		}
	}

	/**
	 * Clicks each key in order on the keypad view.
	 */
	static void press(View pad, int... keys) {
		for (int key : keys) pad.findViewById(key).performClick();
	}

	@Test
	public void dropClosesTheViewAndFavoriteViewConnectsWhenCameraReturns() throws Exception {
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		Await.until("session", () -> live.sessionHandle >= 0, WAIT);
		// Dropping the live session must close the view with a toast.
		ShadowDCamAPI.dropSession(ID);
		Await.until("closed", live::isFinishing, WAIT);
		assertTrue(ShadowToast.showedToast("The camera has disconnected"));

		// With the camera offline and marked favorite, the view is opened through isFavorite
		// instead of a position.
		cam.online = false;
		ContentValues favorite = new ContentValues();
		favorite.put("favorite", 1);
		manager.updateCamera(favorite, ID);
		manager.loadCameras();
		DeviceLiveActivity fav = open(new Intent().putExtra("isFavorite", true));
		Await.idle(1000);
		// After a second offline there is still no session.
		assertTrue(fav.sessionHandle < 0);
		cam.online = true;
		// Bringing the camera back must connect the view on its own and start streaming.
		Await.until("reconnected and streaming", () -> fav.videoView.getBackground() == null, WAIT);
		assertEquals("Live: Door", ((TextView) fav.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void decoderAwaitsKeyFrameAndRestartsAtNewSize() throws Exception {
		// Offline with its session dropped, the camera sends nothing, so the decoder gets only the
		// packets fed below.
		cam.online = false;
		ShadowDCamAPI.dropSession(ID);
		Await.until("camera gone", () -> manager.getHandle(ID) < 0, WAIT);
		DeviceLiveActivity live = open(new Intent().putExtra("position_of_data", 0));
		// No session started a decoder, so one is created and run on a thread by hand.
		live.videoThread = new VideoDecoder(live);
		Thread decoder = new Thread(live.videoThread);
		decoder.start();
		// A one-byte packet only shows that the decoder thread is taking from the queue.
		feed(live, new byte[1]);
		Await.until("decoder running", live.videoQueue::isEmpty, WAIT);
		try {
			byte[] small = keyFrame(320, 240), large = keyFrame(640, 480);
			feed(live, packet(small, 1, 0, 1000)); // a key picture the camera marks as not key
			Await.until("packet taken", live.videoQueue::isEmpty, WAIT);
			// 300 ms later there is still no frame and the placeholder remains.
			Await.idle(300);
			assertFalse(live.videoThread.hasFrame());
			assertNotNull(live.videoView.getBackground());

			feed(live, packet(small, 0, 0, 1100));
			Await.until("first frame", () -> live.videoView.getBackground() == null, WAIT);
			assertEquals(320, live.videoThread.getBitmap().getWidth());

			// Resolution code 1 with a 640 by 480 picture: the decoder must restart at the new
			// size, and the view must show the HD toast.
			feed(live, packet(large, 0, 1, 1200));
			Await.until("new size", () -> live.videoThread.width == 640, WAIT);
			assertEquals(480, live.videoThread.getBitmap().getHeight());
			Await.until("HD shown", () -> ShadowToast.showedToast("HD quality"), WAIT);
		} finally {
			live.videoThread.stop();
			decoder.join(WAIT); // its end recycles the bitmap that the view's onStop would save
		}
	}

	/**
	 * Passes the packet to the screen's AV callback as if from channel 0, with the screen's own
	 * user data.
	 */
	static void feed(DeviceLiveActivity live, byte[] p) {
		live.OnCallbackAVData(0, p, p.length, live.userData);
	}

	/**
	 * Encodes one blank w by h YUV420J picture with jcodec and returns the encoded stream's bytes.
	 */
	static byte[] keyFrame(int w, int h) {
		H264Encoder enc = H264Encoder.createH264Encoder();
		Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
		ByteBuffer es = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic))).getData();
		byte[] b = new byte[es.remaining()];
		es.get(b);
		return b;
	}

	// The frame header as st_AVDataInfo reads it: H.264, key flag (0 = key), resolution code.
	static byte[] packet(byte[] es, int flag, int resolution, int stamp) {
		// 16-byte little-endian header: a short of 1, a zero byte, the flag byte, a zero byte, the
		// resolution byte and a zero short, then the length and timestamp as ints, followed by the
		// stream.
		ByteBuffer b = ByteBuffer.allocate(16 + es.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 1).put((byte) 0).put((byte) flag).put((byte) 0).put((byte) resolution).putShort((short) 0);
		return b.putInt(es.length).putInt(stamp).put(es).array();
	}
}
