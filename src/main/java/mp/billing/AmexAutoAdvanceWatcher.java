/*
 * Completion test for the auto-advance watcher: it removes every space from the text, then defers
 * to CcbActionDialogBuilder.isAmexNumber; the view and 19 go to the base constructor.
 */
package mp.billing;

import android.view.View;

final class AmexAutoAdvanceWatcher extends AutoAdvanceTextWatcher {
    AmexAutoAdvanceWatcher(View view) {
        super(view, 19);
    }

    @Override // mp.billing.AutoAdvanceTextWatcher
    public final boolean isComplete(String text) {
        return CcbActionDialogBuilder.isAmexNumber(text.replace(" ", ""));
    }
}
