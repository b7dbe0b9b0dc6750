package mp.billing;

import android.content.DialogInterface;

final class OptionsChoiceListener implements DialogInterface.OnClickListener {
    private CcbActionDialogBuilder outer;

    OptionsChoiceListener(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.outer.state = 0;
        dialogInterface.dismiss();
        switch (i) {
            case 0:
                CcbActionDialogBuilder.access$400(this.outer, "Change card clicked");
                this.outer.state = 5;
                break;
            case 1:
                CcbActionDialogBuilder.access$400(this.outer, "Change account clicked");
                this.outer.state = 1;
                break;
            case 2:
                CcbActionDialogBuilder.access$400(this.outer, "Create account clicked");
                this.outer.state = 6;
                this.outer.sendAction("fortumo:dialog/action");
                return;
            default:
                return;
        }
        this.outer.sendAction("fortumo:dialog/action");
    }
}
