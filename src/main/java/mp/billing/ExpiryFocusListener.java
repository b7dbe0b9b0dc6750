/*
 * Focus listener for the expiry field: when focus is lost, the inherited RegexFocusListener
 * behaviour runs only if CcbActionDialogBuilder.validateExpiry accepts the text. Gaining focus or
 * an invalid date never reaches the superclass.
 */
package mp.billing;

import android.view.View;
import android.widget.EditText;

import mp.payment.PaymentHandler;

final class ExpiryFocusListener extends CcbActionDialogBuilder.RegexFocusListener {
    private CcbActionDialogBuilder outer;

    ExpiryFocusListener(CcbActionDialogBuilder ccbActionDialogBuilder, PaymentHandler paymentHandler, String paramName) {
        // RegexFocusListener is an inner class of CcbActionDialogBuilder, so its constructor needs
        // the enclosing instance, which this qualified super call supplies together with the
        // handler and parameter name.
        ccbActionDialogBuilder.super(paymentHandler, paramName);
        this.outer = ccbActionDialogBuilder;
    }

    @Override // mp.billing.CcbActionDialogBuilder.RegexFocusListener, android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && CcbActionDialogBuilder.validateExpiry((EditText) view, false)) {
            super.onFocusChange(view, hasFocus);
        }
    }
}
