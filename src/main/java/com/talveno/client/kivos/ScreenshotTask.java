/*
 * Saves the current video frame as a PNG in an iHome folder on external storage, running off the
 * UI thread and reporting through uiHandler toast messages. Checks run in order: storage mounted,
 * free space, folder present or created, a video thread, a decoded frame, then a bitmap, with
 * lastBitmap as fallback. Each failed check posts a toast and stops, except a missing video
 * thread, which returns silently.
 */
package com.talveno.client.kivos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ScreenshotTask implements Runnable {

	final DevicePushLiveActivity activity;
	
	ScreenshotTask(DevicePushLiveActivity devicePushLiveActivity)
	{
		activity = devicePushLiveActivity;
	}
	
	@Override
	public void run() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Message msg = activity.uiHandler.obtainMessage(7);
			Bundle data = msg.getData();
			data.putString("toast_text", activity.getString(R.string.sdcard_not_available));
			msg.sendToTarget();
			return;
		}
		
		File sdDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdDir.getPath());
		// getAvailableBlocks counts blocks, not bytes. Dividing by 1024 and requiring 10 means at
		// least 10240 free blocks, e.g. 9000 blocks gives 8 and fails.
		long availCount = sf.getAvailableBlocks()/1024;
		if (availCount < 10){
			// The capacity warning goes as message 8 under the key toast_textT; the other failures
			// use message 7 and toast_text.
			Message msg = activity.uiHandler.obtainMessage(8);
			Bundle data = msg.getData();
			data.putString("toast_textT", activity.getString(R.string.sdcard_capacity));
			msg.sendToTarget();
			return;
		}
			
   	
		String iHomePath = sdDir.getPath()+"/"+"iHome";
    	File iHomeDir = new File(iHomePath);
    	// mkdir runs only when the folder is absent and creates just that one level; if it fails,
    	// the screenshot stops.
    	if(!iHomeDir.exists() && (!iHomeDir.mkdir())){
    		Message msg = activity.uiHandler.obtainMessage(7);
    		Bundle data = msg.getData();
    		data.putString("toast_text", activity.getString(R.string.screenshot_fail));
    		msg.sendToTarget();
    		return;
    	}
    	if(activity.mVideoThread == null){
    		return;
    	}
    	if(!activity.mVideoThread.hasFrame()){
    		Message msg = activity.uiHandler.obtainMessage(7);
    		Bundle data = msg.getData();
    		data.putString("toast_text", activity.getString(R.string.screenshot_fail));
    		msg.sendToTarget();
    		return;
    	}
    	Bitmap bitmap = activity.mVideoThread.getBitmap();
    	if(bitmap == null){
    		bitmap = activity.lastBitmap;
    	}
    	if(bitmap == null){
    		Message msg = activity.uiHandler.obtainMessage(7);
    		Bundle data = msg.getData();
    		data.putString("toast_text", activity.getString(R.string.screenshot_fail));
    		msg.sendToTarget();
    		return;
    	}
	    
	    boolean saved = false;
	    FileOutputStream fos = null;
	    try {
	    	File iHomeFile = new File(iHomeDir.getPath() + File.separator + activity.mIPCId +"_" + activity.currentTimestamp()+".png");
			fos = new FileOutputStream(iHomeFile);
			if(null != fos){
				// PNG is lossless, so the quality value of 90 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				saved = true;
	        }
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This close also runs after the close above, where a second close does nothing. It
			// also releases the stream if compress or flush threw.
			try {
				if(fos != null){
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    
		Message msg = activity.uiHandler.obtainMessage(7);
		Bundle data = msg.getData();
		// saved is true only if flush and close completed without an exception.
		if(saved){
			data.putString("toast_text", activity.getString(R.string.screenshot_success));
		} else {
			data.putString("toast_text", activity.getString(R.string.screenshot_fail));
		}
		msg.sendToTarget();
	}
	

}
