/*
 * Cancelling the payment dialog 2 ends the activity as a cancelled payment and tracks the cancel
 * with the service id.
 */
package mp;

import android.content.DialogInterface;

final class PaymentDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  PaymentDialogCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.finishPayment();
    Analytics.track("Payment canceled", this.activity.serviceParams());
  }
}
