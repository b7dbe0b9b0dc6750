/*
 * Handles taps on a row's like label and sends the same like request as the icon, through its own
 * request and listener classes. It requires a signed-in account and an available network, and the
 * reply updates the shared FeedItem.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.Alerts;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class LikeTagListener implements View.OnClickListener {

    final ProfileStreamAdapter adapter;
    final FeedItem item;

    LikeTagListener(final ProfileStreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // An accountId of 0 counts as signed out, which leads to the login alert below.
        if (App.getInstance().accountId != 0) {

            // The tag holds the row position that getView set on the label; the cast needs that
            // tag to be an Integer.
            int pos = (Integer) view.getTag();

            // publish like
            if (App.getInstance().isNetworkAvailable()) {
                // The request goes to the same likeItemsUrl that the icon and button listeners
                // use.
                LikeTagRequest jsonObjReq = new LikeTagRequest(this, ApiUrls.likeItemsUrl,
                        new LikeTagResponseListener(this), new LikeTagErrorListener(this));

                // Adding request to request queue
                App.getInstance().addToRequestQueue(jsonObjReq);

            }
            else Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
        else Alerts.showLoginAlert(adapter.activity, adapter.activity.getString(R.string.login_alert_like));
    }
}
