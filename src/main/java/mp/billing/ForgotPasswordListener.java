/*
 * Click handler for the password-recovery form. Id 4 reads the email field (id 12) of the
 * builder's dialog. If the email is non-empty, it sets it as an "email" rule on the
 * recover_password action, records the pending event and queues the action with addAction. If it
 * is empty, it logs a failure and marks the field with a required error. Id 5 cancels the dialog;
 * other ids do nothing.
 */
package mp.billing;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.payment.PaymentHandler;

final class ForgotPasswordListener implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    ForgotPasswordListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
                // With no recover_password action or no dialog, the click is dropped without
                // logging. The dialog must hold an EditText with id 12, or the cast and getText
                // fail.
                PaymentHandler action = this.outer.getAction("recover_password");
                if (action != null && this.outer.dialog != null) {
                    EditText editText = (EditText) this.outer.dialog.findViewById(12);
                    String email = editText.getText().toString();
                    if (!TextUtils.isEmpty(email)) {
                        this.outer.logEvent("Confirm clicked", null);
                        action.setRule(new PaymentHandler.SmsRule("email", email, true, null));
                        this.outer.pending = "Forgot view displayed";
                        this.outer.addAction(action);
                        return;
                    }
                    this.outer.logEvent("Forgot failed", "email");
                    // The error text is the localized cc_error_required string, and focus moves to
                    // the field that needs input.
                    editText.setError(LocalizedStrings.getString(editText.getContext(), "cc_error_required", new String[0]));
                    editText.requestFocus();
                    return;
                }
                return;
            case 5:
                if (this.outer.dialog != null) {
                    this.outer.dialog.cancel();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
