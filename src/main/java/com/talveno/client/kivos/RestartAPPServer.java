/*
 * A service that, each time it is started, asks the CameraManager singleton to refresh its
 * devices, passing true, and shows short toasts; onBind returns null, so the service cannot be
 * bound.
 */
package com.talveno.client.kivos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class RestartAPPServer extends Service {

	public RestartAPPServer() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		Log.e("e", "Server onCreat ....");
		Toast.makeText(getApplicationContext(), "Server onCreat ....", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		CameraManager deviceManager=CameraManager.getInstance(getApplicationContext());
		
		deviceManager.refreshDevices(true);
		
		Toast toast=Toast.makeText(getApplicationContext(), "Server onStart ....", Toast.LENGTH_SHORT);
		toast.show();
		// cancel() runs right after show(), so the toast may disappear almost at once.
		toast.cancel();
	}
	
	

}
