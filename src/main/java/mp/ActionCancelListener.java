/*
 * Set on the action dialog builder in onPrepareDialog, this listener runs when the action dialog
 * (id 1) is cancelled. Without a payment or a bound service, the activity ends as cancelled.
 * Otherwise it resets the payment's status, flags and cancels the service's payment processor, and
 * leaves the activity open. Dialog 1 is removed in both cases, so the next showDialog(1) builds it
 * again.
 */
package mp;

import android.content.DialogInterface;

import mp.payment.ActionQueue;
import mp.payment.Message;
import mp.payment.SmsActionRunner;

final class ActionCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  ActionCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if ((this.activity.payment == null) || (this.activity.boundService == null)) {
      activity.finishPayment();
    } else {
      if (activity.finishKey == null) {
        // Marking the payment as reported stops a later finishPayment from sending its status
        // broadcast; when a finish key is set, the flag is left as it was.
        this.activity.reported = true;
      }
      MpService mpService = this.activity.boundService;
      Message payment = this.activity.payment;
      // The status is written while holding the message's monitor, the same lock that
      // PurchaseCancelListener takes for this reset.
      synchronized (payment) {
        if ((mpService.paymentRequest.getActionType() == 1) || (mpService.paymentRequest.getActionType() == 4)) {
          payment.billingStatus = 0;
        }
      }
      if (mpService.paymentProcessor != null) {
        // The cancelled flag is set before cancel() on the two runner types that expose it; any
        // other processor type only gets cancel().
        if (mpService.paymentProcessor instanceof SmsActionRunner) {
          ((SmsActionRunner) mpService.paymentProcessor).cancelled = true;
        } else if (mpService.paymentProcessor instanceof ActionQueue) {
          ((ActionQueue) mpService.paymentProcessor).cancelled = true;
        }
        mpService.paymentProcessor.cancel();
      }
    }
    this.activity.removeDialog(1);
  }
}
