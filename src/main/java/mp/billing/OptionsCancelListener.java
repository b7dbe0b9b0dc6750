/*
 * When the options dialog is cancelled, resets the builder's state to 0 and sends the
 * dialog-action message, the same reset BackToMainClickListener does on its cancel clicks.
 */
package mp.billing;

import android.content.DialogInterface;

final class OptionsCancelListener implements DialogInterface.OnCancelListener {
    private CcbActionDialogBuilder outer;

    OptionsCancelListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.outer.state = 0;
        this.outer.sendMessage("fortumo:dialog/action");
    }
}
