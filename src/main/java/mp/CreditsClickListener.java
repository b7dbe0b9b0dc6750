/*
 * Applies a choice from the price picker and reopens dialog 2, whose prepare step then shows the
 * chosen price.
 */
package mp;

import android.content.DialogInterface;

import java.util.Map;

final class CreditsClickListener
  implements DialogInterface.OnClickListener
{
  private MpActivity activity;

  CreditsClickListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Map params = this.activity.serviceParams();
    params.put("tc", Integer.toString(which));
    // direction is the signed step from the old index: moving from 3 to 1 gives "-2". It must be
    // computed before creditPriceIndex is overwritten below.
    params.put("direction", Integer.toString(which - this.activity.creditPriceIndex));
    Analytics.track("Virtual Credits Price Changed", params);
    this.activity.creditPriceIndex = which;
    dialog.dismiss();
    this.activity.showDialog(2);
  }
}
