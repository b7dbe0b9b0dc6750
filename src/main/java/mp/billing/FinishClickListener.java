/*
 * Click handler in which only id 4 acts: it logs a confirm and sends the finish message through
 * the builder. Unlike the other handlers, it leaves the builder's state unchanged.
 */
package mp.billing;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    FinishClickListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
                this.outer.logEvent("Confirm clicked", null);
                this.outer.sendMessage("fortumo:finish");
                return;
            default:
                return;
        }
    }
}
