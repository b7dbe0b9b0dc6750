package mp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

import mp.billing.DatabaseManager;
import mp.billing.Log2;
import mp.billing.PaymentChecker;
import mp.billing.SmsSender;
import mp.payment.Message;
import mp.payment.PendingPaymentQueue;

/**
 * IntentService that polls the server for pending payment statuses when its alarms fire.
 */
public class StatusUpdateService extends IntentService {
	/**
	 * Delays before the billing status checks from the management server, growing longer with each attempt.
	 * Indices: attempt number, elements: time before sending the request in milliseconds, starting from the 1st attempt
	 * (after 1 minute from now)
	 */
	private static final long[] retryDelays = { 1 * 60000, 1 * 60000, 1 * 60000, 1 * 60000, 1 * 60000, 1 * 60000,
		3 * 60000, 3 * 60000, 3 * 60000, 10 * 60000, 10 * 60000, 10 * 60000, 15 * 60000, 180 * 60000, 180 * 60000,
		180 * 60000, 180 * 60000, 180 * 60000, 180 * 60000, 180 * 60000, 180 * 60000, 180 * 60000, 180 * 60000,
		180 * 60000, 180 * 60000 };

	public StatusUpdateService() {
		super("mp.StatusUpdateService");
	}

	/**
	 * Starts (resets) server status polling.
	 */
	public static void startPolling(Context context) {
		scheduleNextCheck(context, 0);
	}

	/**
	 * Schedules the next billing status check from the server, with a pause in between.
	 * 
	 * @param attempt
	 *            request attempt number (0-24) with frequency decreasing, as defined in retryDelays[]
	 */
	private static void scheduleNextCheck(Context context, int attempt) {
		// Past the last index (24) no alarm is set and polling stops. The full schedule is 6×1 +
		// 3×3 + 3×10 + 15 + 12×180 = 2220 minutes, or 37 hours, which passes the 36-hour expiry
		// applied in onHandleIntent.
		if (attempt < 0 || attempt >= retryDelays.length) {
			return;
		}

		long firstAttemptTime = System.currentTimeMillis() + retryDelays[ attempt ];
		Log2.debug("StatusUpdateService : billing status check scheduled to " + new Time(firstAttemptTime));

		Intent i = new Intent();
		i.setClass(context, StatusUpdateService.class);
		i.putExtra("counter", attempt);
		// Request code 0 with the same component matches the PendingIntent in scheduleRepeating,
		// so each alarm replaces the other. FLAG_UPDATE_CURRENT swaps in the new counter extra.
		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, firstAttemptTime, pi); // Schedule a one-time check

	}

	/**
	 * Every 12 hours check if we have any SMS sending requests pending and retry.
	 */
	public static void scheduleRepeating(Context context) {
		Intent i = new Intent();
		i.setClass(context, StatusUpdateService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device. 43200000 ms is 12 hours.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 43200000L, 43200000L, pi);
	}

	/**
	 * Checks the status of pending payments from the queue, resends pending SMS and schedules the next check.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean nextCheckScheduled = false;
		// Returning here schedules nothing, so the polling chain ends.
		if (!BroadcastSettings.isBroadcastEnabled(this)) {
			Log2.warn("Broadcast is disabled, there is no sense to continue polling.");
			return;
		}

		// A run from the repeating alarm has no counter. With Integer.MAX_VALUE, attempt + 1
		// overflows to a negative value, so scheduleNextCheck rejects it.
		int attempt = intent.getIntExtra("counter", Integer.MAX_VALUE);

		PendingPaymentQueue queue = new PendingPaymentQueue(this);

		new StringBuilder("Pending Queue size: ").append(queue.getCount());

		nextCheckScheduled = queue.getCount() > 0;
		if (nextCheckScheduled == true) {
			SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();
			Message[] messages = queue.getPendingPayments();
			long currentTime = System.currentTimeMillis();

			for (Message message : messages) {
				// Only check payments with status Pending (1) from the server.
				if (message.billingStatus == 1) {

					// older than 36 hours
					if (currentTime - (message.createdAt + 129600000L) > 0) {
						Analytics.initialize(this);
						Analytics.addParam("service id", message.serviceId);
						Map<String, String> params = new HashMap<String, String>();
						params.put("payment failure reason", "message older than 36 hours");
						Analytics.logEvent("Purchase failed", params);
						Analytics.send(this);

						// Status 3 marks the payment as failed without asking the server.
						message.billingStatus = 3;

						message.save(db);
						message.broadcastChange(this);
					} else {
						Log2.debug("Checking payment status for message: " + message.id);
						PaymentChecker checker = new PaymentChecker(this, db);
						checker.forceCheck = true;
						checker.check(message, null, true, 1, false);
						// Status 2 is success and 3 is error. Any other status stays pending and
						// is not broadcast.
						boolean success = message.billingStatus == 2;
						boolean error = message.billingStatus == 3;

						if (success || error) {
							Analytics.initialize(this);
							Analytics.addParam("service id", message.serviceId);
							if (success) {
								Analytics.logEvent("Purchase successful", Analytics.buildParams(message, this));
							} else {
								Map<String, String> params = new HashMap<String, String>();
								params.put("payment failure reason", "server response");
								Analytics.logEvent("Purchase failed", params);
							}
							Analytics.send(this);
							message.broadcastChange(this);

						}
					}
				} else {
					Log2.debug("Payment " + message.requestId + " is already in final state.");
				}
			}

			DatabaseManager.getInstance(getApplicationContext()).closeDatabase();
			// The queue is rebuilt so the count reflects only payments still pending after the
			// checks.
			queue.rebuild();
			nextCheckScheduled = queue.getCount() > 0; // Any pending messages?

		} // if pending messages
		
		// Resend pending SMS
		if (SmsSender.getSessionFile(getApplicationContext()).exists()) {
			SmsSender.sendStatistics(getApplicationContext(), null);
		}
		
		// Polling continues while payments are pending. Otherwise the 12-hour repeat is set only
		// if an SMS session file remains.
		if (nextCheckScheduled) {
			scheduleNextCheck(this, attempt + 1);
		}
		else if (SmsSender.getSessionFile(getApplicationContext()).exists()) {
			// setInexactRepeating
			scheduleRepeating(getApplicationContext());
		}

	}

}
