/*
 * Keeps an index of pending payments in the PREFS_PENDING shared preferences: a "count" entry plus
 * per-index keys such as "id0", "confirm0" and "error0". rebuild writes the index from
 * Message.findPending. findPayment matches an incoming string against one key family to find an
 * index, reads that index's id and loads the Message from the database. confirm and reportError go
 * through findPayment and then save status 2 or 3 and broadcast the change. Every reader uses the
 * count from the last rebuild, so the index reflects only the payments that were pending at that
 * time.
 */
package mp.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import mp.billing.DatabaseManager;
import mp.billing.PrefsUtil;

/**
 * Index of pending payments kept in shared preferences, so that received
 * confirmation and error messages can be matched to the payments they belong to.
 * <p>
 * The index is written in rebuild() from the payments stored in the database.
 */
public final class PendingPaymentQueue {

	public Context context;
	
	public PendingPaymentQueue(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns 0 when rebuild has never run.
	 */
	public int getCount() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("count", 0);
	}
	
	/**
	 * patternType is the key prefix, such as "confirm" or "error". Matching uses exact equality,
	 * not substring, and the first matching index wins. Example: with count 2 and "confirm1" equal
	 * to message, i becomes 1 and "id1" is read.
	 */
	public Message findPayment(String message, String patternType) {
		// find the id of the corresponding payment
		/* check for nulls */
		if(TextUtils.isEmpty(message))
			return null;
		
		final String[] field = getPrefixedValues(patternType);
		int i = -1;
		for(int j = 0; j < field.length; j++) {
			if(message.equals(field[j])) {
				i = j;
				break;
			}
		}
		/* check if a valid key has been found */
		if(i < 0) return null;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
		// A missing id key yields -1, which is still passed to findById.
		long paymentId = sharedPreferences.getLong("id" + i, -1);
		
		Message result = Message.findById(DatabaseManager.getInstance(context.getApplicationContext()).getDatabase(), paymentId);
		// The database is opened and closed around each lookup.
		DatabaseManager.getInstance(context).closeDatabase();
		return result;
	}
	
	public void confirm(String message) {
		Message msg = findPayment(message, "confirm");
		// Status 2 is what confirm assigns; reportError assigns 3.
		setPaymentStatus(msg, 2);
	}

	public void reportError(String message) {
		Message msg = findPayment(message, "error");
		setPaymentStatus(msg, 3);
	}

	/**
	 * A null message, meaning no index matched, is ignored.
	 */
	private void setPaymentStatus(Message msg, int status) {
		/* could be null */
		if(msg != null) {
			SQLiteDatabase database = DatabaseManager.getInstance(this.context.getApplicationContext()).getDatabase();
			msg.billingStatus = status;
			msg.save(database);

            // The change is broadcast only after the save, so receivers read the stored status.
            msg.broadcastChange(context);
            // close the database
			DatabaseManager.getInstance(this.context.getApplicationContext()).closeDatabase();
		}
	}

	
	/**
	 * The array length always equals the stored count; each entry is whatever findById returns for
	 * that index's id, which is -1 when the key is missing.
	 */
	public Message[] getPendingPayments() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
		int count = sharedPreferences.getInt("count", 0);
		Message[] result = new Message[count];
		if (count > 0) {
			SQLiteDatabase database = DatabaseManager.getInstance(context.getApplicationContext()).getDatabase();
			for (int i = 0; i < count; i++) {
				long payment_id = sharedPreferences.getLong("id" + i, -1);
				Message msg = Message.findById(database, payment_id);
				result[i] = msg;
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}
		return result;
	}

	/**
	 * clear() drops every old key first, so entries beyond the new count don't survive. All keys
	 * are then written in one commit.
	 */
	public void rebuild()
	{
		/* get the list of pending payments */
		List<Message> messages = Message.findPending(DatabaseManager.getInstance(context.getApplicationContext()).getDatabase());
		// The database is closed before any preference is written; only the in-memory list is used
		// after this.
		DatabaseManager.getInstance(context.getApplicationContext()).closeDatabase();
		
		SharedPreferences.Editor editor = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE).edit();
		editor.clear();
		
        editor.putInt("count", messages.size());
		for(int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			editor.putLong("id" + i, msg.id);
			editor.putString("confirm" + i, msg.getCode());
			editor.putString("error" + i, msg.getEncodedId());
			editor.putString("optin" + i, msg.optinMtPattern);
			editor.putString("confirm_pattern" + i, msg.confirmPattern);
			editor.putString("failed_pattern" + i, msg.failedPattern);
		}
		PrefsUtil.commit(editor);
	}
	
	/**
	 * Missing keys give null entries; findPayment compares with message.equals, which is false for
	 * null.
	 */
	public String[] getPrefixedValues(String prefix) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
		int count = sharedPreferences.getInt("count", 0);
        String[] result = new String[count];
		for (int i = 0; i < count; i++)
			result[i] = sharedPreferences.getString(prefix + i, null);
		return result;
	}
}
