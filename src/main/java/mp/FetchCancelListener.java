/*
 * Cancelling the loading dialog (id 0) abandons the service fetch: the activity ends as a
 * cancelled payment and the cancel is tracked.
 */
package mp;

import android.content.DialogInterface;

final class FetchCancelListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  FetchCancelListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.activity.finishPayment();
    Analytics.track("Fetching canceled");
  }
}
