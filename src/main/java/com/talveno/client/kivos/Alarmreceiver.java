package com.talveno.client.kivos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm that BootCompletedReceiver sets and starts RestartAPPServer,
 * which refreshes the devices.
 */
public class Alarmreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored; getAction must not be null here or equals throws.
		if (intent.getAction().equals("arui.alarm.action")) {
			// Every alarm tick starts the service again.
			context.startService(new Intent(context, RestartAPPServer.class));
		}
	}

}
