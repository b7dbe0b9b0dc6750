/*
 * Cancelling the info dialog 4 returns to the action dialog 1 for action type 4 with a builder,
 * and otherwise to the payment dialog 2.
 */
package mp;

import android.content.DialogInterface;

final class ResumeDialogListener
  implements DialogInterface.OnCancelListener
{
  private MpActivity activity;

  ResumeDialogListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if ((this.activity.service == null) || (this.activity.dialogBuilder == null) || (this.activity.service.getActionType() != 4)) {
      activity.showDialog(2);
    } else {
      activity.showDialog(1);
    }
  }
}
