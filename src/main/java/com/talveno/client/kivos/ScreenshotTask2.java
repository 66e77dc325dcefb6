/*
 * Runs its checks in order: storage mounted, enough room, iHome folder present or created, and the
 * decoder has a frame. The first check that fails posts a failure toast and stops; otherwise it
 * compresses the bitmap into the file and posts success or failure. Toasts reach uiHandler as what
 * 7 with key toast_text, or what 8 with key toast_textT for the low-space warning.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The live screen's snapshot: writes the decoder's current picture as a PNG named
 * devId_yyyyMMdd_HHmmss.png into the iHome folder and posts the result as a toast message.
 */
class ScreenshotTask2 implements Runnable {

	final DeviceLiveActivity activity;

	ScreenshotTask2(DeviceLiveActivity deviceLiveActivity)
	{
		activity = deviceLiveActivity;
	}

	private void toast(int what, String key, int resId) {
		Message msg = activity.uiHandler.obtainMessage(what);
		msg.getData().putString(key, activity.getString(resId));
		msg.sendToTarget();
	}

	@Override
	public void run() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			toast(7, "toast_text", R.string.sdcard_not_available);
			return;
		}
		File sdDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdDir.getPath());
		// getAvailableBlocks counts blocks, not bytes, so the test refuses fewer than 10240 free
		// blocks whatever the block size.
		if (sf.getAvailableBlocks()/1024 < 10){
			toast(8, "toast_textT", R.string.sdcard_capacity);
			return;
		}
		File iHomeDir = new File(sdDir.getPath()+"/"+"iHome");
		if(!iHomeDir.exists() && (!iHomeDir.mkdir())){
			toast(7, "toast_text", R.string.screenshot_fail);
			return;
		}
		// A missing video thread returns without any toast.
		if(activity.videoThread == null){
			return;
		}
		if(!activity.videoThread.hasFrame()){
			toast(7, "toast_text", R.string.screenshot_fail);
			return;
		}
		Bitmap bitmap = activity.videoThread.getBitmap();
		// A null bitmap from the decoder falls back to the activity's lastFrame; only when both
		// are null does the snapshot fail.
		if(bitmap == null){
			bitmap = activity.lastFrame;
		}
		if(bitmap == null){
			toast(7, "toast_text", R.string.screenshot_fail);
			return;
		}
		boolean saved = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(iHomeDir, activity.devId + "_" + activity.getTimeString() + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fos != null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		toast(7, "toast_text", saved ? R.string.screenshot_success : R.string.screenshot_fail);
	}
}
