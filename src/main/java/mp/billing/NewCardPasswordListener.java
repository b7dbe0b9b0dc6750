/*
 * Click handler for the password step when confirming a new card. Id 4 needs a non-empty password
 * from field 12; it sends the sha1Hex digest of that password as a "password" rule on the
 * confirm_new_card action and queues the action. Id 5 cancels the dialog. Id 6 logs a forgot
 * click, sets state 3 and sends the dialog-action message.
 */
package mp.billing;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.payment.PaymentHandler;

final class NewCardPasswordListener implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    NewCardPasswordListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
                // Without a confirm_new_card action or an open dialog, the click does nothing.
                PaymentHandler action = this.outer.getAction("confirm_new_card");
                if (action != null && this.outer.dialog != null) {
                    EditText editText = (EditText) this.outer.dialog.findViewById(12);
                    String password = editText.getText().toString();
                    // An empty password logs the decline with "password" as the detail, shows the
                    // localized required error and focuses the field; no action is queued.
                    if (TextUtils.isEmpty(password)) {
                        this.outer.logEvent("Payment confirmation declined", "password");
                        editText.setError(LocalizedStrings.getString(editText.getContext(), "cc_error_required", new String[0]));
                        editText.requestFocus();
                        return;
                    }
                    this.outer.logEvent("Confirm clicked", null);
                    action.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(password), true, null));
                    // Only the action name differs from PasswordConfirmListener; the rule, the
                    // pending text and the log events are the same.
                    this.outer.pending = "Payment confirmation displayed";
                    this.outer.addAction(action);
                    return;
                }
                return;
            case 5:
                if (this.outer.dialog != null) {
                    this.outer.dialog.cancel();
                    return;
                }
                return;
            case 6:
                this.outer.logEvent("Forgot clicked", null);
                this.outer.state = 3;
                this.outer.sendMessage("fortumo:dialog/action");
                return;
            default:
                return;
        }
    }
}
