package mp;

import android.content.Context;

public final class BroadcastSettings {
	private static final String BROADCAST_ENABLED = "broadcast_enabled";
	
	public static boolean isBroadcastEnabled(Context context) {
		return context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getBoolean(BROADCAST_ENABLED, false);
	}
}
