/*
 * Handles taps on a row's like button, the larger ripple area around the like controls. If the
 * account id is nonzero and the network is up, it queues a ProfileLikeButtonRequest. The reply
 * updates the FeedItem through ProfileLikeButtonResponseListener; otherwise the user sees a toast
 * or a login alert.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.Alerts;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class ProfileLikeButtonListener implements View.OnClickListener {

    final ProfileStreamAdapter adapter;
    final FeedItem item;

    ProfileLikeButtonListener(final ProfileStreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Zero here means no signed-in account, so the else branch shows the login alert instead.
        if (App.getInstance().accountId != 0) {

            // publish like
            if (App.getInstance().isNetworkAvailable()) {
                // Each tap builds a new request with new listeners, so a second tap before the
                // reply sends a second request.
                ProfileLikeButtonRequest jsonObjReq = new ProfileLikeButtonRequest(this, ApiUrls.likeItemsUrl,
                        new ProfileLikeButtonResponseListener(this), new ProfileLikeButtonErrorListener(this));

                // Adding request to request queue
                App.getInstance().addToRequestQueue(jsonObjReq);

            }
            else Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
        else Alerts.showLoginAlert(adapter.activity, adapter.activity.getString(R.string.login_alert_like));
    }
}
