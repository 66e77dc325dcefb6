/*
 * The host's part of a run of the app in Robolectric (not the app's code): what a phone gives the
 * app and Robolectric does not. External storage at /mnt/sdcard, where the app lists its iHome
 * folder, with free space; the media player told about the app's raw sounds; the push-server
 * stand-in on loopback, with the app's address setting pointed at it before CameraManager starts.
 * stop() undoes it and forgets the app's CameraManager, which outlives an activity as it does in
 * the app's process. The app names /mnt/sdcard itself, so builds running side by side on one
 * machine share it: a test holds a lock on it from start() to stop().
 */
package com.talveno.host;

import android.content.Context;
import android.os.Environment;

import com.talveno.client.kivos.CameraManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.nio.file.Paths;

public final class Host {

	public static final File SDCARD = new File("/mnt/sdcard");

	public static PushServer push;

	private static FileLock storage;

	private Host() {
	}

	public static void start(Context context) throws Exception {
		SDCARD.mkdirs();
		if (storage == null)
			storage = FileChannel.open(new File(SDCARD, ".host-lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD.getPath()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600, 0));
		push = new PushServer();
		push.pointAppAt(context);
	}

	public static void stop() throws Exception {
		try {
			reset();
		} finally {
			if (storage != null) storage.channel().close();
			storage = null;
		}
	}

	private static void reset() throws Exception {
		ShadowDCamAPI.reset();
		Field field = CameraManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		CameraManager manager = (CameraManager) field.get(null);
		if (manager != null) {
			Field running = CameraManager.class.getDeclaredField("running");
			running.setAccessible(true);
			running.setBoolean(manager, false);
			field.set(null, null);
		}
		if (push != null) push.close();
		push = null;
		delete(new File(SDCARD, "iHome"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}
