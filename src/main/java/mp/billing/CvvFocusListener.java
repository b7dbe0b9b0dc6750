/*
 * When the CVV field loses focus, runs CcbActionDialogBuilder.validateCvv on it with false as the
 * second argument. Gaining focus does nothing, and the view must be an EditText.
 */
package mp.billing;

import android.view.View;
import android.widget.EditText;

final class CvvFocusListener implements View.OnFocusChangeListener {
    private CcbActionDialogBuilder outer;

    CvvFocusListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            CcbActionDialogBuilder.validateCvv((EditText) view, false);
        }
    }
}
