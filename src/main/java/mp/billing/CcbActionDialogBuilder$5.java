package mp.billing;

import android.view.View;
import android.widget.EditText;

final class CcbActionDialogBuilder$5 implements View.OnFocusChangeListener {
    private CcbActionDialogBuilder outer;

    CcbActionDialogBuilder$5(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        if (!z) {
            CcbActionDialogBuilder.access$1500((EditText) view, false);
        }
    }
}
