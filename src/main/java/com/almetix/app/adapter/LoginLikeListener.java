/*
 * Click handler on a feed row's like label that requires an account first. An accountId of 0 shows
 * the login alert with the login_alert_like text. Otherwise it queues a LoginLikeRequest to
 * ApiUrls.likeItemsUrl, whose response and error listeners reach the adapter and item through this
 * object, or shows a short toast when App reports no network.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.Alerts;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class LoginLikeListener implements View.OnClickListener {
    final StreamAdapter adapter;
    final FeedItem item;

    LoginLikeListener(StreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

	@Override
	public final void onClick(View view) {
        // Only a nonzero accountId lets a request be built; 0 goes straight to the login alert.
        if(App.getInstance().accountId!=0){
            // The tag must be an Integer, as StreamAdapter.getView sets on likeLabel; otherwise
            // this unboxing throws.
            int position = (Integer) view.getTag();

            if (App.getInstance().isNetworkAvailable()) {
                LoginLikeRequest loginLikeRequest = new LoginLikeRequest(this, ApiUrls.likeItemsUrl, new LoginLikeResponseListener(this), new LoginLikeErrorListener(this));

                App.getInstance().addToRequestQueue(loginLikeRequest);
            }else{
                Toast toast = Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getText(R.string.msg_network_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }else{
            Alerts.showLoginAlert(adapter.activity, adapter.activity.getString(R.string.login_alert_like));
		}
	}
}
