package mp.billing;

import android.content.DialogInterface;

final class CcbActionDialogBuilder$16 implements DialogInterface.OnCancelListener {
    private CcbActionDialogBuilder outer;

    CcbActionDialogBuilder$16(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.outer.state = 0;
        this.outer.sendAction("fortumo:dialog/action");
    }
}
