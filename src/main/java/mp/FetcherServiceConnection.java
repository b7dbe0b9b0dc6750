/*
 * Connects the activity to its MpService. On connect it stores the service and forwards the phone
 * number and display string as service parameters. It also registers the activity as the listener
 * and starts the fetch thread. Disconnects are not handled.
 */
package mp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;


final class FetcherServiceConnection
  implements ServiceConnection
{
  final MpActivity activity;

  FetcherServiceConnection(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    if ((binder instanceof MpService.LocalBinder)) {
      this.activity.boundService = ((MpService.LocalBinder)binder).getService();

      if (this.activity.msisdn != null) {
        this.activity.boundService.putParam("msisdn", this.activity.msisdn);
      }
      if (this.activity.displayString != null) {
        this.activity.boundService.putParam("display_string", this.activity.displayString);
      }
      this.activity.boundService.setListener(this.activity);
      // Service info restored from saved state, or a fetch already in flight, skips starting
      // another fetch.
      if ((this.activity.service == null) && (!this.activity.fetching)) {
        new Thread(new FetchRunnable(this)).start();
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
  }
}
