/*
 * Runs one SMS payment off the calling thread. It sets the message to status 1, then validates
 * serviceId, appId and userId and saves the message under its monitor. It then broadcasts the
 * change, sends the SMS through the handler and starts a PaymentChecker reporting to
 * SmsPaymentCheckCallback. Validation or save failures set status 3 and cancel the timeout.
 * Exceptions other than InterruptedException are logged, and every caught exception ends with the
 * listener's onSaved.
 */
package mp.payment;

import android.text.TextUtils;

import mp.billing.Log2;
import mp.billing.PaymentChecker;

/* package */ final class SmsPaymentThread extends Thread {
	
	final SmsPaymentHandler handler;
	private Message message;
	
	SmsPaymentThread(SmsPaymentHandler handler, Message message) {
		super();
		this.handler = handler;
		this.message = message;
	}
	
	/**
	 * Sets status 3 and cancels the timeout under the message's monitor, the same lock the
	 * receivers take before they change a message.
	 */
	private void markFailed()	{
		synchronized (message) {
			message.billingStatus = 3;
			handler.timeout.cancel();
		}
	}

	@Override
	public void run() {
		try {
			// Status 1 is what the SMS receiver matches replies against; it is set before
			// validation and outside the lock.
			message.billingStatus = 1;
			synchronized(message) {
				boolean valid = true;
				if(TextUtils.isEmpty(message.serviceId)) {
					Log2.error("serviceId missing from Message");
					valid = false;
				} else if(TextUtils.isEmpty(message.appId)) {
					Log2.error("inAppSecret missing from Message");
					valid = false;
				} else if(TextUtils.isEmpty(message.userId)) {
					Log2.error("userId missing from Message");
					valid = false;
				}
				if(!valid)	{
					markFailed();
					message.note = "message does not validate";
					return;
				}
				if(!message.save(handler.database)) {
					markFailed();
					message.note = "message does not compute";
					return;
				}
			}
			
			message.broadcastChange(handler.context);
			
			handler.sendSms(message);
			final PaymentChecker storeChecker = new PaymentChecker(handler.context, handler.database);
			storeChecker.notifyListeners = false;
			PaymentChecker.Callback callback = new SmsPaymentCheckCallback(this);
			storeChecker.check(message, callback, false, 12, false);
		} catch(Exception e) {
			// An interrupt is not logged, but the listener is still notified.
			if(!(e instanceof InterruptedException))
				Log2.exception(e);
			if(handler.listener != null)
				handler.listener.onSaved(message);
		}
	}
}
