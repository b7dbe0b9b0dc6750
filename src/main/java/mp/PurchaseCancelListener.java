/*
 * Runs when the processing dialog 3 is cancelled. Without a payment or a bound service, the
 * activity ends as cancelled. Otherwise the payment's status is reset and the service's processor
 * is flagged and cancelled, leaving the activity open. Either way, a cancel with an existing
 * payment is tracked with its elapsed time and opt-in state.
 */
package mp;

import android.content.DialogInterface;

import java.util.Hashtable;
import java.util.Map;

import mp.payment.ActionQueue;
import mp.payment.Message;
import mp.payment.SmsActionRunner;

final class PurchaseCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  PurchaseCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if ((this.activity.payment == null) || (this.activity.boundService == null)) {
      activity.finishPayment();
    } else {
      // With no finish key, the reported flag is set, so a later finishPayment sends no status
      // broadcast.
      if (activity.finishKey == null) {
        this.activity.reported = true;
      }
      MpService mpService = this.activity.boundService;
      Message payment = this.activity.payment;
      synchronized (payment) {
        if ((mpService.paymentRequest.getActionType() == 1) || (mpService.paymentRequest.getActionType() == 4)) {
          payment.billingStatus = 0;
        }
      }
      if (mpService.paymentProcessor != null) {
        if (mpService.paymentProcessor instanceof SmsActionRunner) {
          ((SmsActionRunner) mpService.paymentProcessor).cancelled = true;
        } else if (mpService.paymentProcessor instanceof ActionQueue) {
          ((ActionQueue) mpService.paymentProcessor).cancelled = true;
        }
        mpService.paymentProcessor.cancel();
      }
    }
    if (activity.payment != null) {
      Map params = new Hashtable();
      // Elapsed whole seconds since the message was created, truncated: 12,500 ms gives "12".
      params.put("time", String.valueOf((System.currentTimeMillis() - this.activity.payment.createdAt) / 1000L));
      params.put("Double opt-in", Boolean.toString(this.activity.payment.optinStatus != 0));
      params.put("service id", this.activity.serviceId);
      Analytics.track("Purchase canceled", params);
    }
  }
}
