package mp.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import mp.payment.Message;

/**
 * Asks the payment server for the status of a payment (CONFIRMED, NOTCONFIRMED or BILLFAIL) and
 * applies it to the message: saved, broadcast unless notifyListeners is off, then the callback.
 * check(message, callback, blocking, attempts, onMainThread) asks up to attempts times, every
 * INTERVAL ms, until the payment is no longer pending.
 */
public final class PaymentChecker {
	/**
	 * Passed through HttpTask.resolve before each request.
	 */
	static final String STATUS_URL = "https://payments.example/mp/status";
	static final long INTERVAL = 3000L;

	public interface Callback {
		void onVerified(Message message);
	}

	private final Context context;
	private final SQLiteDatabase database;
	/** ask the server even when the message is no longer pending */
	public boolean forceCheck;
	public boolean notifyListeners = true;

	public PaymentChecker(Context context, SQLiteDatabase database) {
		this.context = context;
		this.database = database;
	}

	/**
	 * blocking runs the polling on the calling thread, and otherwise on a new thread. onMainThread
	 * posts the callback to the main looper, and a null callback only polls.
	 */
	public void check(final Message message, final Callback callback, boolean blocking, final int attempts, final boolean onMainThread) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				poll(message, attempts);
				if (callback == null) {
					return;
				}
				if (onMainThread) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onVerified(message);
						}
					});
				} else {
					callback.onVerified(message);
				}
			}
		};
		if (blocking) {
			run.run();
		} else {
			new Thread(run).start();
		}
	}

	private void poll(Message message, int attempts) {
		// With attempts 0 or less, no request is made and the callback gets the message unchanged.
		// With 3, up to 3 requests are made, with at least 6 s of sleeps between them.
		for (int attempt = 0; attempt < attempts; attempt++) {
			if (attempt > 0) {
				try {
					// The first request goes out at once, and the sleep only separates later ones.
					Thread.sleep(INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt ends polling early, and the callback still runs.
					return;
				}
			}
			synchronized (message) {
				// Stops as soon as the message is no longer pending (status 1), unless forceCheck
				// is set.
				if (message.billingStatus != 1 && !forceCheck) {
					return;
				}
			}
			String status = ask(message);
			// An unreachable server still uses up an attempt.
			if (status == null) {
				continue;
			}
			// The lock is not held during the network request, only while reading and applying the
			// status.
			synchronized (message) {
				// Saved and broadcast only when applyStatus reports a change and the payment has
				// left status 1.
				if (message.applyStatus(status) && message.billingStatus != 1) {
					message.save(database);
					if (notifyListeners) {
						message.broadcastChange(context);
					}
				}
				if (message.billingStatus != 1) {
					return;
				}
			}
		}
	}

	/** The server's status word for the payment; null when the server can't be reached. */
	private String ask(Message message) {
		QueryBuilder query = new QueryBuilder(HttpTask.resolve(STATUS_URL)).setAppId(message.appId)
				.add("service_id", message.serviceId).add("user_id", message.userId)
				.add("payment_code", message.requestId);
		HttpTask.HttpResponse response = new HttpTask(context)
				.execute(new HttpTask.HttpRequest(query.build().toString(), null, 1, 20000, 1, "GET"));
		// An error, a status other than 200 or a missing body all count as no answer, so the loop
		// retries.
		if (response.error != null || response.statusCode != 200 || response.body == null) {
			Log2.warn("payment status not available: " + (response.error != null ? response.error : String.valueOf(response.statusCode)));
			return null;
		}
		// Decoded with the platform default charset and trimmed of surrounding whitespace.
		return new String(response.body).trim();
	}
}
