/*
 * Handles taps on a row's like icon. It checks the login state and the network, then queues a
 * LikeRequest. That request's response and error listeners reach back through this object to the
 * adapter and the FeedItem it was built for.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.Alerts;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class LikeListener implements View.OnClickListener {

    final ProfileStreamAdapter adapter;
    final FeedItem item;

    LikeListener(final ProfileStreamAdapter adapter, final FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // An accountId of 0 counts as signed out, so a login alert is shown and nothing is sent.
        if (App.getInstance().accountId != 0) {

            // publish like
            if (App.getInstance().isNetworkAvailable()) {
                // The response and error listeners are created per click, each holding this
                // listener.
                LikeRequest jsonObjReq = new LikeRequest(this, ApiUrls.likeItemsUrl,
                        new LikeResponseListener(this), new LikeErrorListener(this));

                // Adding request to request queue
                App.getInstance().addToRequestQueue(jsonObjReq);

            }
            else Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
        else Alerts.showLoginAlert(adapter.activity, adapter.activity.getString(R.string.login_alert_like));
    }
}
