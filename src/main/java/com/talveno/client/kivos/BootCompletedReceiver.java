/*
 * Reacts to three broadcasts. After boot, it schedules a repeating Alarmreceiver broadcast every
 * 15 seconds; on a connectivity change, it schedules one every 10 seconds; on each time tick, it
 * refreshes devices. Both schedules build an equal PendingIntent (request code 0, same component
 * and action), so AlarmManager replaces the earlier repeating alarm instead of adding a second
 * one.
 */
package com.talveno.client.kivos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * 接收 开机启动频道，网络改变频道 ,获取系统下的摄像头设备
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	/**
	 * This static flag is read on every time tick and passed to refreshDevices.
	 */
	public static boolean pollingEnabled = 	true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 接收到开机广播
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Toast.makeText(context, "iHome start", Toast.LENGTH_LONG).show();
			// 开启定时刷新, 开机启动执行这里
			Intent schduleIntent = new Intent(context, Alarmreceiver.class);
			schduleIntent.setAction("arui.alarm.action");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, schduleIntent, 0);
			// The first trigger is now on the elapsed-realtime clock, which keeps counting while
			// the device sleeps.
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			int duration = 15 * 1000;// 开机后 每隔15秒 触发定时器
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, duration, sender);
		} else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			// This runs once per time tick.
			CameraManager.getInstance(context).refreshDevices(pollingEnabled);
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Intent schduleIntent = new Intent(context, Alarmreceiver.class);
			schduleIntent.setAction("arui.alarm.action");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, schduleIntent, 0);
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// This replaces the 15-second boot schedule with a 10-second one.
			int duration = 10 * 1000;// 网络连接 每隔10秒 开启定时器
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, duration, sender);
		}
	}
	
}
