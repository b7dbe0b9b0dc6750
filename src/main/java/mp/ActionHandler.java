/*
 * Serves as the action dialog builder's delegate. It supplies a card cipher, passes new actions on
 * to the bound service and turns command strings from the dialog into dialog changes or browser
 * launches. HTTP actions go to the service's onSent together with the payment and the activity's
 * current id, under the loading dialog 0. Any other action closes dialog 1 and becomes the
 * service's tracker.
 */
package mp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.crypto.cipher.CardCipher;

import mp.billing.BillingListener;
import mp.payment.HttpAction;
import mp.payment.PaymentHandler;

final class ActionHandler
  implements BillingListener
{
  private MpActivity activity;

  ActionHandler(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final CardCipher getCardEncryptor()
  {
    // A new cipher is built from the service's card key on each call. The result is null when
    // there is no service info, no key, or the constructor throws, so callers must handle a
    // missing encryptor.
    if ((this.activity.service != null) && (this.activity.service.getCcbEncKey() != null)) {
      try {
        return new CardCipher(this.activity.service.getCcbEncKey());
      }
      catch (Exception exception)
      {
        return null;
      }
    }
    return null;
  }

  @Override
  public final void addAction(PaymentHandler action)
  {
    new StringBuilder().append("onActionEvent: ").append(action.getName());
    if ((action instanceof HttpAction)) {
      this.activity.showDialog(0);
      this.activity.boundService.onSent((HttpAction)action, this.activity.payment, this.activity.activityId);
    } else {
      this.activity.removeDialog(1);
      this.activity.boundService.setTracker(action);
    }
  }

  @Override
  public final void sendMessage(String command)
  {
    // Commands match case-insensitively. The terms command builds an unbuttoned legal dialog and
    // shows it directly, bypassing showDialog.
    if (command.equalsIgnoreCase("fortumo:dialog/terms")) {
      Dialog dialog = this.activity.createDialog(-1);
      dialog.setOnKeyListener(MpActivity.backKeyListener);
      dialog.show();
    } else if (command.equalsIgnoreCase("fortumo:dialog/help")) {
      this.activity.showDialog(4);
    } else if (command.equalsIgnoreCase("fortumo:dialog/action")) {
      this.activity.removeDialog(1);
      this.activity.showDialog(1);
    } else if (command.equalsIgnoreCase("fortumo:dialog/restart")) {
      this.activity.removeDialog(1);
      // Restart rebuilds the payment message and submits it again, the same steps as accepting the
      // payment dialog.
      this.activity.reinitPayment();
      this.activity.reportPaymentAccepted();
    } else if (command.equalsIgnoreCase("fortumo:finish")) {
      this.activity.onSaved(this.activity.payment);
    } else if (command.equalsIgnoreCase("fortumo:dialog/state")) {
      this.activity.showDialog(16);
    } else if ((command.indexOf("http://") == 0) || (command.indexOf("https://") == 0))
      try {
        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(command)));
      } catch (Exception exception) {
      }
  }
}
