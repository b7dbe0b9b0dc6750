/*
 * Click handler for a row's like button. It checks login and network state, then queues a like
 * request for the bound FeedItem. That request's response and error listeners update or report on
 * the same item. A new instance is made on every row bind, so it carries the item the row showed
 * at that time.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.R;
import com.almetix.app.Alerts;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class LikeButtonListener implements View.OnClickListener {
    final QuestionStreamAdapter adapter;
    final FeedItem item;

    LikeButtonListener(QuestionStreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // With accountId 0 nothing is sent and the login alert is shown instead.
        if (App.getInstance().accountId != 0L) {
            if (App.getInstance().isNetworkAvailable()) {
                App.getInstance().addToRequestQueue(
                        new LikeButtonRequest(this,
                                ApiUrls.likeItemsUrl, new
                                LikeButtonResponseListener(this),
                                new LikeButtonErrorListener(this)
                        ));
                // The early returns keep the network toast and the login alert from also firing
                // once a request is queued.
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
