/*
 * Static wrappers that pass each message to the platform log at debug, info, warn or error level,
 * always under the one tag TAG.
 */
package mp.billing;

import android.util.Log;

/**
 * The SDK's log calls, written to the Android log under one tag.
 */
public final class Log2 {
	private static final String TAG = "mp";

	public static void debug(String msg) {
		// String.valueOf turns a null message into "null" before logging.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String msg, Throwable t) {
		Log.d(TAG, String.valueOf(msg), t);
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void info(String msg, Throwable t) {
		Log.i(TAG, String.valueOf(msg), t);
	}

	public static void info(Throwable t) {
		// The throwable's own text serves as the message, and passing it again adds its stack
		// trace.
		Log.i(TAG, String.valueOf(t), t);
	}

	public static void warn(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void warn(String msg, Throwable t) {
		Log.w(TAG, String.valueOf(msg), t);
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void exception(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
