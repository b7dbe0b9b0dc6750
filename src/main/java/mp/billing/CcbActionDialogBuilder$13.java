package mp.billing;

import android.view.View;

final class CcbActionDialogBuilder$13 implements View.OnClickListener {
    private CcbActionDialogBuilder outer;

    CcbActionDialogBuilder$13(CcbActionDialogBuilder ccbActionDialogBuilder) {
        this.outer = ccbActionDialogBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case 4:
                CcbActionDialogBuilder.access$400(this.outer, "Confirm clicked");
                this.outer.sendAction("fortumo:finish");
                return;
            default:
                return;
        }
    }
}
