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
                PaymentHandler action = this.outer.getAction("login_account");
                if (action != null && this.outer.dialog != null) {
                    EditText editText = (EditText) this.outer.dialog.findViewById(1010);
                    EditText editText2 = (EditText) this.outer.dialog.findViewById(1011);
                    String obj = editText.getText().toString();
                    String obj2 = editText2.getText().toString();
                    if (TextUtils.isEmpty(obj)) {
                        editText.setError(LocalizedStrings.getString(editText.getContext(), "cc_error_required", new String[0]));
                        editText.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(obj2)) {
                        editText2.setError(LocalizedStrings.getString(editText2.getContext(), "cc_error_required", new String[0]));
                        editText2.requestFocus();
                        return;
                    } else {
                        this.outer.logEvent("Confirm clicked", null);
                        action.setRule(new PaymentHandler.SmsRule("email", obj, true, null));
                        action.setRule(new PaymentHandler.SmsRule("password", CcbActionDialogBuilder.sha1Hex(obj2), true, null));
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
