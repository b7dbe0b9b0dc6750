package mp.billing;

import android.view.View;

final class CcbActionDialogBuilder$20 extends AutoAdvanceTextWatcher {
    CcbActionDialogBuilder$20(View view) {
        super(view, 19);
    }

    @Override // mp.billing.AutoAdvanceTextWatcher
    public final boolean isComplete(String str) {
        return CcbActionDialogBuilder.isAmexNumber(str.replace(" ", ""));
    }
}
