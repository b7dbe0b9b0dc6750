/*
 * Handles the buttons of the info dialog (id 4), which is dismissed first. Button 4 continues the
 * purchase and button 6 opens the legal text dialog 5; any other id only closes the dialog.
 */
package mp;

import android.text.TextUtils;
import android.view.View;

final class DialogButtonClickListener
  implements View.OnClickListener
{
  private MpActivity activity;

  DialogButtonClickListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view)
  {
    activity.dismissDialog(4);
    switch (view.getId()) {
    default:
      break;
    case 4:
      if ((TextUtils.isEmpty(this.activity.service.confirmationText)) && (TextUtils.isEmpty(this.activity.service.confirmationHtml))) {
        // With no confirmation text, action type 4 with a builder opens the action dialog instead
        // of starting processing; every other case shows processing and submits the payment.
        if ((activity.dialogBuilder != null) && (this.activity.service.getActionType() == 4))
          activity.showDialog(1);
        else {
          activity.showDialog(3);
          activity.reinitPayment();
          activity.reportPaymentAccepted();
        }
      } else {
        activity.showDialog(7);
      }
      break;
    case 6:
      activity.showDialog(5);
    }
  }
}
