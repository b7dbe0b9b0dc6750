/*
 * Cancelling the price picker (dialog 6) reopens the payment dialog 2, so backing out returns to
 * the purchase screen.
 */
package mp;

import android.content.DialogInterface;

final class CreditsCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  CreditsCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.showDialog(2);
  }
}
