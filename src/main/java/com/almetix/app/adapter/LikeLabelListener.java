/*
 * Click handler for a row's like label. It checks login, then network, and queues a like request
 * for its FeedItem. The response and error listeners of that request update or report on that
 * item. getView makes a new one on every bind, so the item is the one shown when the row was
 * bound.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.R;
import com.almetix.app.Alerts;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class LikeLabelListener implements View.OnClickListener {
    final QuestionStreamAdapter adapter;
    final FeedItem item;

    LikeLabelListener(QuestionStreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // An accountId of 0 skips everything below and shows the login alert.
        if (App.getInstance().accountId != 0L) {
            ((Integer) view.getTag()).intValue();
            if (App.getInstance().isNetworkAvailable()) {
                App.getInstance().addToRequestQueue(
                        new LikeLabelRequest(this,
                                ApiUrls.likeItemsUrl, new
                                LikeLabelResponseListener(this),
                                new LikeLabelErrorListener(this)
                        ));
                // The early return keeps the network toast and the login alert from also running
                // once the request is queued.
                return;
            }
            Toast.makeText(adapter.activity.getApplicationContext(),
                    adapter.activity.getText(R.string.msg_network_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Alerts.showLoginAlert(adapter.activity, adapter.activity.getString(R.string.login_alert_like));
    }
}
