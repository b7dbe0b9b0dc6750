package mp.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * What the SDK needs to know about the phone, read from its TelephonyManager and
 * ConnectivityManager.
 */
public final class DeviceInfo {
	private static Context appContext;

	private static TelephonyManager telephony(Context context) {
		appContext = context.getApplicationContext();
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** The user of this app on this phone; made once and kept in the SDK's preferences. */
	public static synchronized String getUserId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString().replace("-", "");
			PrefsUtil.commit(prefs.edit().putString("user_id", userId));
		}
		return userId;
	}

	private static StringPair split(String operator) {
		StringPair pair = new StringPair();
		if (operator != null && operator.length() > 3) {
			pair.first = operator.substring(0, 3);
			pair.second = operator.substring(3);
		}
		return pair;
	}

	/** mcc and mnc of the network the phone is on; "0"/"0" without one. */
	public static StringPair getMccMnc(Context context) {
		TelephonyManager tm = telephony(context);
		return split(tm == null ? null : tm.getNetworkOperator());
	}

	public static StringPair getOperator(Context context) {
		return getMccMnc(context);
	}

	/** mcc and mnc of the SIM card. */
	public static StringPair getOperatorInfo(Context context) {
		TelephonyManager tm = telephony(context);
		return split(tm == null ? null : tm.getSimOperator());
	}

	public static String getMsisdn(Context context) {
		try {
			TelephonyManager tm = telephony(context);
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(id) ? getUserId(context) : id;
	}

	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "none" : info.getTypeName().toLowerCase();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isOnline(Context context) {
		return isConnected(context);
	}

	/** True when the user has restricted this app's background data. */
	public static boolean isRestricted(Context context) {
		if (Build.VERSION.SDK_INT < 24) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator"));
	}

	/** Roaming state of the phone last asked about (false before any). */
	public static boolean isRoaming() {
		Context context = appContext;
		if (context == null) {
			return false;
		}
		TelephonyManager tm = telephony(context);
		return tm != null && tm.isNetworkRoaming();
	}
}
