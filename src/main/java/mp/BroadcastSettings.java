package mp;

import android.content.Context;

public final class BroadcastSettings {
	private static final String BROADCAST_ENABLED = "broadcast_enabled";
	
	/**
	 * Broadcast stays off until enableBroadcast has run. While it is off, the SMS receiver and
	 * status polling both return early.
	 */
	public static boolean isBroadcastEnabled(Context context) {
		return context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getBoolean(BROADCAST_ENABLED, false);
	}

	/**
	 * Turns the payment status broadcast on; only receivers guarded by permission get it.
	 */
	public static void enableBroadcast(Context context, String permission) {
		context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit()
				.putBoolean(BROADCAST_ENABLED, true).putString("broadcast_permission", permission).commit();
	}
}
