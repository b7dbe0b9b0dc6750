/*
 * Passes PaymentChecker results back to an SmsPaymentThread: when onVerified reports a message
 * whose billing status is no longer 1, the thread's handler timeout is cancelled, under the
 * message's monitor.
 */
package mp.payment;

import mp.Analytics;
import mp.billing.PaymentChecker;

/* package */ final class SmsPaymentCheckCallback implements PaymentChecker.Callback {
	
	private SmsPaymentThread thread;
	
	SmsPaymentCheckCallback(SmsPaymentThread thread) {
		super();
		this.thread = thread;
	}

	@Override
	public void onVerified(Message message) {
        synchronized (message) {
            if (message.billingStatus != 1) {
                Analytics.logEvent("purchase info from server");
                thread.handler.timeout.cancel();
            }
        }
	}
}
