/*
 * Handles a choice in the options list: it dismisses the list, maps the chosen index to a builder
 * state and sends the dialog-action message. Index 0 logs a change-card click and sets 5; index 1
 * logs change-account and sets 1; index 2 logs create-account and sets 6.
 */
package mp.billing;

import android.content.DialogInterface;

final class OptionsChoiceListener implements DialogInterface.OnClickListener {
    private CcbActionDialogBuilder outer;

    OptionsChoiceListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The state is reset first. An index outside 0 to 2 therefore leaves it at 0 and returns
        // from default without sending a message.
        this.outer.state = 0;
        dialogInterface.dismiss();
        switch (which) {
            case 0:
                this.outer.logEvent("Change card clicked", null);
                this.outer.state = 5;
                break;
            case 1:
                this.outer.logEvent("Change account clicked", null);
                this.outer.state = 1;
                break;
            case 2:
                this.outer.logEvent("Create account clicked", null);
                this.outer.state = 6;
                this.outer.sendMessage("fortumo:dialog/action");
                return;
            default:
                return;
        }
        this.outer.sendMessage("fortumo:dialog/action");
    }
}
