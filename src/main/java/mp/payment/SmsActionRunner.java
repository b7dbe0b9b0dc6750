package mp.payment;

import android.content.IntentFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mp.billing.Log2;
import mp.billing.PaymentException;
import mp.billing.TriggerAction;

/**
 * Runs the direct-carrier-billing actions of a service one after the other on its own thread.
 * Actions arriving through onAction (a server's next action, a trigger's reactions) are run next;
 * triggers wait for their SMS (SmsReceiver). The payment ends when it leaves the pending state, or
 * when nothing is left to run or wait for.
 */
public class SmsActionRunner extends BasePaymentProcessor {
	public volatile boolean cancelled;
	public final Collection<TriggerAction> waitingTriggers = new ConcurrentLinkedQueue<TriggerAction>();
	public final Object lock = new Object();
	/** where SmsReceiver hands a trigger's reactions */
	final Listener service = this;
	private final LinkedBlockingQueue<PaymentHandler> actions = new LinkedBlockingQueue<PaymentHandler>();
	private final Map<String, String> params = new HashMap<String, String>();
	private SmsReceiver receiver;

	/** The actions the payment starts with. */
	protected List<PaymentHandler> firstActions(ServiceInfo info) {
		return info.dcbActions;
	}

	@Override
	public void setParam(String key, String value) {
		params.put(key, value);
	}

	@Override
	protected void onStart() {
		receiver = new SmsReceiver();
		receiver.setListener(new SmsReceiver.DcbMessageMatcher(this));
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(999);
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		if (receiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// not registered
			}
			receiver = null;
		}
	}

	@Override
	public void onAction(PaymentHandler action) {
		actions.add(action);
	}

	@Override
	public void onMessage(final Message message, final Map attributes) {
		final ServiceInfo info = super.service;
		actions.addAll(firstActions(info));
		if (attributes != null) {
			params.putAll(attributes);
		}
		super.onMessage(message, attributes);
		processingThread = new Thread() {
			@Override
			public void run() {
				try {
					message.billingStatus = 1;
					message.save(database);
					message.broadcastChange(context);
					while (!cancelled && message.billingStatus == 1) {
						PaymentHandler action = actions.poll(1, TimeUnit.SECONDS);
						if (action == null) {
							if (waitingTriggers.isEmpty()) {
								break;
							}
						} else if (action instanceof TriggerAction) {
							waitingTriggers.add((TriggerAction) action);
						} else {
							action.process(info, message, params, listener);
						}
					}
					message.save(database);
				} catch (PaymentException e) {
					Log2.exception(e);
					message.note = e.getMessage();
					message.billingStatus = 3;
					message.save(database);
				} catch (InterruptedException e) {
					return;
				}
				timeout.cancel();
			}
		};
		processingThread.start();
	}
}
