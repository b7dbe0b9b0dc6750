package mp;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;


/**
 * Opens the terms dialog for the terms URI, in place of loading it; other URLs load as usual.
 */
final class TermsWebViewClient extends WebViewClient
{
  private MpActivity activity;

  TermsWebViewClient(MpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
      Dialog dialog = this.activity.createDialog(-1);
      dialog.setOnKeyListener(MpActivity.backKeyListener);
      dialog.show();
      return true;
    }
    return false;
  }
}
