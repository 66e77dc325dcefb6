// Stand-in for org.libsdl.util.c, the log helper of an outside library the app was built with
// (not available here): a and b write the tag and text to the Android log.
package org.libsdl.util;

import android.util.Log;

public class c {

	public static void a(String tag, String text) {
		Log.i(tag, text);
	}

	public static void b(String tag, String text) {
		Log.d(tag, text);
	}
}
