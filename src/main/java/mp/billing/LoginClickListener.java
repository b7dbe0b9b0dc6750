/*
 * Click handler for the login form. Id 4 validates and submits; id 5 cancels the dialog; id 6 logs
 * a forgot click, sets the builder's state to 3 and sends the dialog-action message.
 */
package mp.billing;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.payment.PaymentHandler;

final class LoginClickListener implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    LoginClickListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
                // Submitting needs both a login_account action and an open dialog; otherwise
                // nothing happens. Both fields are cast from findViewById, so the dialog must
                // contain EditTexts with ids 1010 and 1011.
                PaymentHandler action = this.outer.getAction("login_account");
                if (action != null && this.outer.dialog != null) {
                    EditText emailField = (EditText) this.outer.dialog.findViewById(1010);
                    EditText passwordField = (EditText) this.outer.dialog.findViewById(1011);
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();
                    // Email is checked first. If both fields are empty, only the email field gets
                    // the required error and focus; the password error appears on the next
                    // attempt.
                    if (TextUtils.isEmpty(email)) {
                        emailField.setError(LocalizedStrings.getString(emailField.getContext(), "cc_error_required", new String[0]));
                        emailField.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(password)) {
                        passwordField.setError(LocalizedStrings.getString(passwordField.getContext(), "cc_error_required", new String[0]));
                        passwordField.requestFocus();
                        return;
                    } else {
                        this.outer.logEvent("Confirm clicked", null);
                        // The action receives two rules: the email as typed, and the password only
                        // as its sha1Hex digest. Only then is it queued, and the typed password is
                        // not placed in any rule.
                        action.setRule(new PaymentHandler.SmsRule("email", email, true, null));
                        action.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(password), true, null));
                        this.outer.pending = "Login view displayed";
                        this.outer.addAction(action);
                        return;
                    }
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
