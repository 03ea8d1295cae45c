/*
 * Writes a message to the Android log at the given priority, adding a throwable's stack trace
 * after a newline.
 */
package com.lanretia.log;

import android.util.Log;

public class DebugLogger {

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void log(int priority, String tag, String msg, Throwable tr) {
		Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
	}
}
