/*
 * Runs the shared lifecycle and result reporting for payment processors that implement onStart and
 * onStop. initialize must come before cancel: it stores the context and database manager and opens
 * the database that cancel later closes. onMessage adds a message to a list shared by every
 * processor and starts a thread that may wait on a Timeout. That thread then applies the double
 * opt-in rule, logs analytics for the final billing status and passes the message to the callback
 * set through onCallback.
 */
package mp.payment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.Analytics;
import mp.BroadcastSettings;
import mp.billing.DatabaseManager;
import mp.billing.Log2;
import mp.billing.Timeout;

public abstract class BasePaymentProcessor implements Listener {

	/**
	 * Set only by initialize. cancel closes the database through it.
	 */
	private DatabaseManager dbHelper;

	/**
	 * Static, so every processor instance shares it, and each access locks the list itself. A
	 * message stays in it from onMessage until its thread has finished waiting.
	 */
	protected static List pendingPayments = new LinkedList();

	protected ServiceInfo service;

	protected Context context;

	private Thread paymentThread = null;

	protected Thread processingThread = null;

	protected Listener.Callback listener;

	/**
	 * Volatile because cancel may run on a different thread from the one that assigns the worker.
	 */
	protected volatile HttpAction worker;

	protected SQLiteDatabase database;

	protected Timeout timeout;
	
	protected abstract void onStart();
	
	protected abstract void onStop();

	{
		listener = null;
		// A 60-second default means cancel has a timeout to cancel even if onMessage never ran.
		timeout = new Timeout(60 * 1000);
	};

	@Override
	public final void cancel() {
		this.onStop();
		if (worker != null) {
			worker.cancel();
		}
		// Any failure while stopping threads is swallowed, so the database is still closed and the
		// context cleared.
		try {
			timeout.cancel();
			if (processingThread != null) {
				processingThread.interrupt();
			}
			if (paymentThread != null) {
				paymentThread.interrupt();
				paymentThread.join(500);
			}
		} catch (Exception e) {
		}
		dbHelper.closeDatabase();
		context = null;
	}

	@Override
	public final void initialize(final Context context, final DatabaseManager dbHelper) {
		this.dbHelper = dbHelper;
		this.context = context;
		// An already open database is reused. One is only fetched from the manager when none is
		// open.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getDatabase();
		}
		// Called last, so the subclass sees the context and database already set.
		this.onStart();
	}
	
	public void onAction(PaymentHandler paymentHandler) {
	}
	
	public final void onService(ServiceInfo serviceInfo) {
		this.service = serviceInfo;
	}

	public void onMessage(final Message message, Map attributes) {
		synchronized (pendingPayments) {
			pendingPayments.add(message);
		}

		if (service != null) {
			// Multiplying by a long keeps large values from overflowing an int. For example,
			// timeoutSeconds 90 gives 90,000 ms.
			this.timeout = new Timeout(service.timeoutSeconds * 1000L);
		} else {
			this.timeout = new Timeout(60 * 1000);
		}

		this.paymentThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Status 2 is logged as success and 3 as failure, so a message already in
					// either state skips the wait.
					final boolean hasStatus = message.billingStatus == 2;
					final boolean hasFailed = message.billingStatus == 3;
					
					// Waiting for a result unless the payment already has a final status
					if (!hasStatus && !hasFailed) {
						try {
							// The thread waits on Timeout.lock until woken. If the timeout is then
							// armed, it marks it expired and waits up to delay ms more (at least
							// 1). Setting expired first makes that the final pass of the loop.
							Timeout waitTimeout = timeout;
							waitTimeout.startTime = System.currentTimeMillis();
							synchronized (Timeout.lock) {
								while (!waitTimeout.expired) {
									if (waitTimeout.armed) {
										waitTimeout.expired = true;
										Timeout.lock.wait(Math.max(1L, waitTimeout.delay));
										continue;
									}
									Timeout.lock.wait();
								}
							}
							waitTimeout.armed = false;
						} catch (Exception e) {
						}
					}
					
					// A pending payment that needed double opt-in is turned into a failure when
					// broadcasts are disabled and the service action type is 0.
					if (message.optinStatus == 1 && 
							message.billingStatus == 1) {
						if (!BroadcastSettings.isBroadcastEnabled(
								context) && service.getActionType() == 0) {
							Log2.debug("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
							message.note = 
								"Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED";
							message.billingStatus = 3;
						}
					}

					synchronized (pendingPayments) {
						pendingPayments.remove(message);
					}

					HashMap<String, String> params = Analytics.buildParams(message, context);
					int billingStatus = message.billingStatus;
					final long timeDiff = System.currentTimeMillis()
							- message.createdAt;
					// Elapsed seconds, rounded down to tens of seconds
					long roundedTimeDiff = 10L * (timeDiff / 10000L);
					params.put("time", String.valueOf(roundedTimeDiff));
					params.put("Double opt-in", Boolean.toString(message.optinStatus != 0));
					Analytics.log("payment code", message.requestId);
					params.put("credits multiplier", String.valueOf(message.multiplier));
					// When the opt-in status is 3 on a successful payment, it is reported as 0.
					// Any other non-zero status is reported as it is.
					if (message.optinStatus != 0) {
						if (billingStatus == 2 &&
								message.optinStatus == 3) {
							params.put("Double opt-in status", Integer.toString(0));
						} else {
							params.put("Double opt-in status", Integer.toString(message.optinStatus));
						}
					}
					switch (billingStatus) {
					case 2:
						Analytics.log("Purchase successful", params);
						break;
					case 3:
						params.put("payment failure reason", message.note);
						Analytics.log("Purchase failed", params);
						break;
					case 1:
						Analytics.log("Purchase pending", params);
						break;
					}

					if (listener != null) {
						listener.onSaved(message);
					}
				} catch (Exception e) {
					// The callback still gets the message on failure. Interruptions are not
					// logged.
					if (listener != null) {
						listener.onSaved(message);
					}
					if (!(e instanceof InterruptedException)) {
						Log2.info(e);
					}
				}
			}
		});
		this.paymentThread.start();
	}

	@Override
	public final void onCallback(Listener.Callback callback) {
		this.listener = callback;
	}

}
