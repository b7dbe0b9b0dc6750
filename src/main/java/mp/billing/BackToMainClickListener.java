/*
 * Click handler in which ids 4 and 5 act the same way: each logs a cancel, resets the builder's
 * state to 0 and sends the dialog-action message. Clicks on any other id are ignored.
 */
package mp.billing;

import android.view.View;

final class BackToMainClickListener implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    BackToMainClickListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
            case 5:
                this.outer.logEvent("Cancel clicked", null);
                this.outer.state = 0;
                this.outer.sendMessage("fortumo:dialog/action");
                return;
            default:
                return;
        }
    }
}
