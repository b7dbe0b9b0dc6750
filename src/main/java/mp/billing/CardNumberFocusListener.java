/*
 * When the card-number field loses focus, runs CcbActionDialogBuilder.validateCardNumber on it
 * with false as the second argument. Gaining focus does nothing, and the view must be an EditText
 * for the cast.
 */
package mp.billing;

import android.view.View;
import android.widget.EditText;

final class CardNumberFocusListener implements View.OnFocusChangeListener {
    private CcbActionDialogBuilder outer;

    CardNumberFocusListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            CcbActionDialogBuilder.validateCardNumber((EditText) view, false);
        }
    }
}
