package mp.billing;

import android.content.SharedPreferences;

/**
 * Writes a preference edit at once, so a receiver started right after reads the new values.
 */
public final class PrefsUtil {
	public static boolean commit(SharedPreferences.Editor editor) {
		// Writes synchronously on the calling thread and returns false when the write fails.
		return editor.commit();
	}

	public static boolean save(SharedPreferences.Editor editor) {
		// Same as commit.
		return editor.commit();
	}
}
