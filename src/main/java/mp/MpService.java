/*
 * Bound Android service that runs a payment request from a start intent and relays its progress to
 * one registered callback on the main thread. handleIntent turns the intent's bundle into a
 * ServiceInfo, picks a Listener implementation by action type, and registers the service as that
 * listener's callback. Processor events arrive through the Listener.Callback methods: onSent
 * processes the action on a new thread, and onSaved broadcasts the change and restarts status
 * polling. Each result is posted to the client listener through mainHandler. onStatus blocks its
 * caller on lock until sendParams or setTracker supplies the client's answer.
 */
package mp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mp.billing.BaseBillingDialog;
import mp.billing.DatabaseManager;
import mp.billing.DeviceInfo;
import mp.billing.PaymentChecker;
import mp.billing.PaymentException;
import mp.billing.StringPair;
import mp.payment.ActionQueue;
import mp.payment.HttpAction;
import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.PendingPaymentQueue;
import mp.payment.ServiceInfo;
import mp.payment.SmsActionRunner;
import mp.payment.SmsPaymentHandler;

public class MpService extends Service implements Listener.Callback {
	ServiceInfo paymentRequest;
	private final Binder binder = new LocalBinder();
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	Listener paymentProcessor = null;
	Listener.Callback listener = null;
	/**
	 * Extra request parameters shared with actions: onSent passes this map to HttpAction.process
	 * on a worker thread while putParam may write to it, hence the concurrent map.
	 */
	Map params = new ConcurrentHashMap();
	private Object lock = new Object();

	/**
	 * Id of the latest request handed to onSent; a posted callback resets it to 0 only if no newer
	 * request replaced it, and volatile makes the sending thread's write visible on the main
	 * thread.
	 */
	volatile int currentRequest = 0;

	public final class LocalBinder extends Binder {
		MpService getService() {
			return MpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels the processor and clears its callback so the destroyed service is not left
		// registered with it.
		releaseProcessor();
	}

	private void releaseProcessor() {
		if (paymentProcessor != null) {
			// Removed requester and its listener.
			paymentProcessor.cancel();
			paymentProcessor.onCallback(null);
			paymentProcessor = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// With START_NOT_STICKY the system does not recreate the service with a null intent after
		// killing it, so handleIntent works only on intents that were actually delivered.
		return START_NOT_STICKY;
	}

	private void handleIntent(Intent intent) {

		final Bundle extra = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		if (extra == null) {
			return;
		}
		paymentRequest = new ServiceInfo(this, extra);

		// A request with no prices is ignored and leaves any current processor in place.
		if (paymentRequest.prices.size() > 0) {

			// A new priced request always replaces the current processor, so the single
			// paymentProcessor field holds one payment at a time.
			if (paymentProcessor != null) {
				releaseProcessor();
			}

			if (paymentProcessor == null) {

				// Action type 1 selects SmsActionRunner, 4 selects ActionQueue, and every other
				// value falls back to SmsPaymentHandler.
				if (paymentRequest.getActionType() == 1) {
					paymentProcessor = new SmsActionRunner();
				} else {
					if (paymentRequest.getActionType() == 4) {
						paymentProcessor = new ActionQueue();
					} else {
						paymentProcessor = new SmsPaymentHandler();
					}
				}

				new StringBuilder("payment processor: ").append(paymentProcessor.getClass().getSimpleName());

				// The order is initialize, then the request, then onCallback(this); processor
				// events reach this service through that callback.
				paymentProcessor.initialize(this, DatabaseManager.getInstance(getApplicationContext()));
				paymentProcessor.onService(paymentRequest);

				paymentProcessor.onCallback(this);

			}

			// The device's network codes are passed as the mcc and mnc params once the processor
			// has its request.
			StringPair mccmnc = DeviceInfo.getMccMnc(this);
			paymentProcessor.setParam("mcc", mccmnc.first);
			paymentProcessor.setParam("mnc", mccmnc.second);

		}

	}

	public final void putParam(String key, String value) {
		params.put(key, value);
	}

	public final void sendParams(Map smsParams) {
		for (Iterator iterator = smsParams.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			paymentProcessor.setParam(key, (String) smsParams.get(key));
		}

		// Wakes a thread parked in onStatus so the payment can continue once the client has
		// supplied its parameters.
		synchronized (lock) {
			lock.notify();
		}
	}

	public final void setTracker(PaymentHandler tracker) {

		paymentProcessor.onAction(tracker);

		synchronized (lock) {
			lock.notify();
		}

	}

	@Override
	public final void onSent(final HttpAction action, final Message message, final int requestId) {
		// The request is recorded before the thread starts so the posted callback can tell whether
		// a newer request arrived in the meantime.
		currentRequest = requestId;

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if (message != null) {
						// the action is processed on this worker thread
						action.process(paymentRequest, message, params, listener);
					}

					// Results are posted to mainHandler so the client listener runs on the main
					// thread; while no listener is set, nothing is delivered.
					mainHandler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								if (requestId == currentRequest)
									currentRequest = 0;
								listener.onSent(action, message, requestId);
							}
						}
					});
				} catch (final PaymentException e) {
					mainHandler.post(new Runnable() {
						public void run() {
							if (listener != null) {
								if (requestId == currentRequest)
									currentRequest = 0;
								listener.onFailure(e);
								// After a failure the listener gets onFailure followed by onSent
								// with a null message for the same request id.
								listener.onSent(action, null, requestId);
							}
						}
					});
				}
			}
		};
		thread.start();

	}

	/**
	 * Broadcasts the saved message, restarts polling if payments are pending and passes the message to the listener.
	 */
	@Override
	public final void onSaved(final Message message) {
		message.broadcastChange(this);

		PendingPaymentQueue queue = new PendingPaymentQueue(this);
		// The queue is rebuilt before it is counted, and polling restarts from its first delay
		// only while payments remain pending.
		queue.rebuild();
		if (queue.getCount() > 0)
			StatusUpdateService.startPolling(this);

		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onSaved(message);
				} else {
					new StringBuilder("onPaymentProcessed()- listener null, can't pass message: ")
							.append(message.describe(null));
				}
			}
		});
	}

	public final synchronized void setListener(Listener.Callback listener) {
		this.listener = listener;
	}

	@Override
	public final void onFailure(final PaymentException e) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onFailure(e);
				}
			}
		});

	}

	@Override
	public final void onStatus(final BaseBillingDialog dialog) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onStatus(dialog);
				} else {
					// With no listener there is nobody to answer the dialog, so the waiting caller
					// is released at once.
					synchronized (lock) {
						lock.notify();
					}
				}
			}
		});
		// The calling thread blocks here until sendParams, setTracker or the no-listener branch
		// calls notify; an interrupt also ends the wait and is ignored.
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Resume/retry (check) pending payment.
	 * 
	 * @return true if payment was resumed and callbacks were triggered (so action must be interrupted), otherwise false
	 *         (continue further processing).
	 */
	final boolean resumePayment(final Message message) {

		if (message != null) {

			// status 2: sent, status 1: pending
			if (message.billingStatus == 2) {
				message.broadcastChange(this);
				mainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onSaved(message);
						}
					}
				});
				return true;
			} else {
				// A pending message is retried only within 10800000 ms (3 hours) of createdAt; an
				// older pending message returns false without a check.
				if (message.billingStatus == 1
						&& (System.currentTimeMillis() - message.createdAt < 10800000L)) {
					// try to resume payment
					final DatabaseManager dm = DatabaseManager.getInstance(getApplicationContext());
					// check may change billingStatus in place; a status of 1 or 2 afterwards
					// counts as resumed, and any other status closes the database and lets the
					// caller continue.
					new PaymentChecker(this, dm.getDatabase()).check(message, null, true, 1, false);
					if (message.billingStatus == 1 || message.billingStatus == 2) {
						message.broadcastChange(this);
						mainHandler.post(new Runnable() {
							public void run() {
								if (listener != null) {
									listener.onSaved(message);
								}
							}
						});
						return true;
					} else {
						dm.closeDatabase();
						return false;
					}
				}
				return false;
			}
		}
		return false;
	}
}
