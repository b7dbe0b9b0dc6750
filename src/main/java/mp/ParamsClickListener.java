/*
 * Submits the action dialog's input. It logs each parameter key, passes the builder's whole
 * parameter map to the bound service's sendParams, then removes dialog 1 so it is rebuilt the next
 * time it is shown.
 */
package mp;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

import mp.billing.Log2;

final class ParamsClickListener
  implements DialogInterface.OnClickListener
{
  private MpActivity activity;

  ParamsClickListener(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    for (Map.Entry entry : (Set<Map.Entry>) this.activity.dialogBuilder.getParameters().entrySet())
    {
      // values may hold card data, so only the keys are logged
      Log2.info("param key: " + (String)entry.getKey());
    }
    this.activity.boundService.sendParams(this.activity.dialogBuilder.getParameters());
    this.activity.removeDialog(1);
  }
}
