// Stand-in for com.baidu.autoupdatesdk.c, Baidu's update-check service (an outside SDK and
// server, not available here): the check runs and finds no newer version of the app.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.util.Log;

public class c {

	/**
	 * Checks for an update of the calling app. With no update server to ask, no newer version is
	 * known, so nothing is offered.
	 */
	public static void a(Context context) {
		Log.i("autoupdate", "no update found for " + context.getPackageName());
	}
}
