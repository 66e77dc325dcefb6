/*
 * Exercises DevicePushLiveActivity against the simulated camera library. It covers the open-door
 * keypad, switching cameras by a new intent, stopping workers, decoding a long audio packet and an
 * HD picture, ending the reconnect worker and clock, and the video, snapshot, record and quality
 * controls. start and stop bring the host up and down around each test, and stop first destroys
 * the screen held in controller. open stores the given cameras in order and opens position 0,
 * waiting for a session only when that camera is online; press, stillRunning, packet and keyFrame
 * come from DeviceLiveTest.
 */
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

import com.decoder.util.SpeexCodec;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

/** The live view's second form, started by its intent with "position_of_data". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePushLiveTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The screen that stop destroys; a test that sets it to null has already destroyed it.
	 */
	private ActivityController<DevicePushLiveActivity> controller;

	@Before
	public void start() throws Exception {
		Host.start(app);
	}

	@After
	public void stop() throws Exception {
		try {
			if (controller != null) controller.pause().stop().destroy();
		} finally {
			Host.stop();
		}
	}

	/** Stores the cameras in this order and opens the screen on the first. */
	DevicePushLiveActivity open(ShadowDCamAPI.Camera... cams) throws Exception {
		// Each camera is stored with its id as its name, so the title shows the id.
		for (ShadowDCamAPI.Camera cam : cams) DevicesListTest.store(cam.id, cam.id, cam.password, null);
		CameraManager.getInstance(app).loadCameras();
		controller = Robolectric.buildActivity(DevicePushLiveActivity.class,
				new Intent(app, DevicePushLiveActivity.class).putExtra("position_of_data", 0)).setup();
		DevicePushLiveActivity live = controller.get();
		// An offline first camera never gets a session, so waiting for one would only time out.
		if (cams[0].online) Await.until("session", () -> live.sessionHandle >= 0, 10000);
		return live;
	}

	@Test
	public void openDoorControlAsksForTheCode() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888");
		cam.lockPassword = "1234";
		DevicePushLiveActivity live = open(cam);
		live.mOpenDoorView.performClick();
		// The control only shows the keypad; nothing reaches the camera until a code is entered.
		assertTrue(live.mPopupWindow.isShowing());
		assertEquals(0, cam.doorOpenings);
		DeviceLiveTest.press(live.mPopupWindow.getContentView(), R.id.enter_1, R.id.enter_2, R.id.enter_3, R.id.enter_4);
		Await.until("door opened", () -> cam.doorOpenings == 1, 10000);
	}

	@Test
	public void newIntentForAnotherCameraConnectsThatCamera() throws Exception {
		ShadowDCamAPI.Camera gate = ShadowDCamAPI.addCamera("KIVOS-000002-FGHIJ", "888888");
		DevicePushLiveActivity live = open(ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888"), gate);
		// Position 1 is gate, the second camera stored.
		controller.newIntent(new Intent(app, DevicePushLiveActivity.class).putExtra("position_of_data", 1));
		Await.until("the new camera's session", () -> live.sessionHandle >= 0
				&& live.sessionHandle == CameraManager.getInstance(app).getHandle(gate.id), 10000);
		assertEquals(String.format(live.getString(R.string.live), gate.id), ((TextView) live.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void workersStoppedBeforeTheirThreadsRunEnd() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888");
		DevicePushLiveActivity live = open(cam);
		// a quick release of the talk button, or leaving the screen as its streams start
		AudioRecorder2 talk = new AudioRecorder2(live);
		AudioPlayer2 sound = new AudioPlayer2(live);
		VideoDecoder2 video = new VideoDecoder2(live);
		// Each worker is stopped before its run starts; run must then end within five seconds.
		talk.stop();
		sound.stop();
		video.stop();
		assertEquals(Collections.emptyList(), DeviceLiveTest.stillRunning(talk, sound, video));
		assertEquals(0, cam.talkPackets);
	}

	@Test
	public void longAudioPacketAndHdPictureAreDecoded() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888");
		cam.online = false; // only the packets below reach the screen
		DevicePushLiveActivity live = open(cam);
		// Workers are started by hand; a 16-byte packet in each stream acts as a marker, and once
		// both streams are empty both threads are taking input.
		live.mAudioThread = new AudioPlayer2(live);
		new Thread(live.mAudioThread).start();
		live.mVideoThread = new VideoDecoder2(live);
		new Thread(live.mVideoThread).start();
		live.audioStream.put(new byte[16], 16); // taken once the threads run
		live.videoStream.put(new byte[16], 16);
		Await.until("players running", () -> live.audioStream.isEmpty() && live.videoStream.isEmpty(), 10000);

		// 25 Speex frames (half a second) in one packet
		byte[] frames = new byte[25 * 38], out = new byte[40];
		// Each 320-byte silent input is encoded and its output copied into a 38-byte slot; 25
		// slots make 950 bytes.
		for (int f = 0; f < 25; f++)
			System.arraycopy(out, 0, frames, f * 38, SpeexCodec.my_speex_enc_encode(new byte[320], 320, out, out.length));
		ByteBuffer audio = ByteBuffer.allocate(16 + frames.length).order(ByteOrder.LITTLE_ENDIAN);
		// Same layout as DeviceLiveTest.packet, with a codec short of 3, 2 in the flag byte and 38
		// in the next byte, the slot size the frames use, then body length 950 and timestamp 1000.
		audio.putShort((short) 3).put((byte) 0).put((byte) 2).put((byte) 38).put((byte) 0).putShort((short) 0);
		audio.putInt(frames.length).putInt(1000).put(frames);
		live.audioStream.put(audio.array(), audio.capacity());
		Await.until("audio played", () -> live.mAudioThread.frameCount > 0, 10000);

		// Resolution code 2 with a 1280 by 720 key frame, waited for up to 20 s.
		byte[] hd = DeviceLiveTest.packet(DeviceLiveTest.keyFrame(1280, 720), 0, 2, 1000);
		live.videoStream.put(hd, hd.length);
		Await.until("a 1280x720 picture", () -> live.mVideoThread.hasFrame(), 20000);
		assertEquals(1280, live.mVideoThread.getBitmap().getWidth());
		live.mAudioThread.stop(); // no session, so leaving the screen would not stop them
		live.mVideoThread.stop();
	}

	/**
	 * Counts live threads whose stack holds any frame from a class named ReconnectTask2, so
	 * finished workers are not counted.
	 */
	static long reconnectWorkers() {
		return Thread.getAllStackTraces().values().stream()
				.filter(st -> Arrays.stream(st).anyMatch(e -> e.getClassName().endsWith(".ReconnectTask2"))).count();
	}

	@Test
	public void leftScreenEndsItsReconnectWorkerAndClock() throws Exception {
		DevicePushLiveActivity live = open(ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888"));
		// A pause and resume first, so the resume path runs twice before the screen is destroyed.
		controller.pause().resume(); // a dialog-style screen came and went
		controller.pause().stop().destroy();
		controller = null;
		// Samples the blinking dot 25 times over about 2.5 s after destroy; any change means the
		// clock still runs.
		boolean blink = live.isDrawingDot;
		for (int i = 0; i < 25; i++) {
			Await.idle(100);
			assertEquals("clock still ticking", blink, live.isDrawingDot);
		}
		// Allows up to 8 s for every reconnect worker to end.
		Await.until("reconnect workers ended", () -> reconnectWorkers() == 0, 8000);
	}

	@Test
	public void showsTheCamerasVideoAndItsControlsReachTheCamera() throws Exception {
		ShadowDCamAPI.Camera cam = ShadowDCamAPI.addCamera("KIVOS-000001-ABCDE", "888888");
		CameraManager manager = CameraManager.getInstance(app);
		DevicesListTest.store("Porch", cam.id, cam.password, null);
		manager.loadCameras();

		Intent intent = new Intent(app, DevicePushLiveActivity.class).putExtra("position_of_data", 0);
		// This local controller hides the field, so stop never sees it and the test destroys the
		// screen itself at the end.
		ActivityController<DevicePushLiveActivity> controller = Robolectric.buildActivity(DevicePushLiveActivity.class, intent).setup();
		DevicePushLiveActivity live = controller.get();
		SurfaceView video = live.findViewById(R.id.video_view);
		// The surface callbacks are told the surface exists, so the screen can start drawing.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(video.getHolder());
		assertEquals(String.format(live.getString(R.string.live), "Porch"), ((TextView) live.findViewById(R.id.title)).getText().toString());

		// mVideoThread stays null until the screen starts a decoder, so both are checked.
		Await.until("a decoded frame", () -> live.mVideoThread != null && live.mVideoThread.hasFrame(), 15000);

		// The snapshot button saves the frame on screen: the camera's picture, a bright bar on a dark field.
		live.findViewById(R.id.snapshot).performClick();
		File iHome = new File(Host.SDCARD, "iHome");
		Await.until("the snapshot saved", () -> live.getString(R.string.screenshot_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
		Bitmap shot = BitmapFactory.decodeFile(iHome.listFiles()[0].getPath());
		assertEquals(320, shot.getWidth());
		// Samples green along row 120 every 4 pixels; the bar and the field must differ by more
		// than 60 levels.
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
		// Once the camera answers, the decoded stream is 640 pixels wide.
		Await.until("HD frames", () -> live.mVideoThread.getBitmap() != null && live.mVideoThread.getBitmap().getWidth() == 640, 10000);
		controller.pause().stop().destroy();
	}
}
