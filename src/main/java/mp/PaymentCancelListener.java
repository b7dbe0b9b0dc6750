/*
 * Cancelling the confirmation dialog 7 ends the activity as a cancelled payment and tracks the
 * cancel with the service id.
 */
package mp;

import android.content.DialogInterface;

final class PaymentCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  PaymentCancelListener(MpActivity activity)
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
