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
                CcbActionDialogBuilder.access$400(this.outer, "Confirm clicked");
                this.outer.sendAction("fortumo:finish");
                return;
            default:
                return;
        }
    }
}
