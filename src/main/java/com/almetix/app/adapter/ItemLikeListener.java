/*
 * Click handler on a feed row's like icon. It checks the network through App, then queues an
 * ItemLikeRequest to ApiUrls.likeItemsUrl; the request and its response and error listeners all
 * hold this object and reach the adapter and item through it. Without a network it shows a short
 * toast instead.
 */
package com.almetix.app.adapter;

import android.view.View;
import android.widget.Toast;

import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;

final class ItemLikeListener implements View.OnClickListener {
    final StreamAdapter adapter;
    final FeedItem item;

    ItemLikeListener(StreamAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

	@Override
	public final void onClick(View view) {
        // The tag must be an Integer, as StreamAdapter.getView sets it on every bind; a missing
        // tag would make this unboxing throw.
        int position = (Integer) view.getTag();

        if (App.getInstance().isNetworkAvailable()) {
            ItemLikeRequest likeRequest = new ItemLikeRequest(this, ApiUrls.likeItemsUrl, new ItemLikeResponseListener(this), new ItemLikeErrorListener(this));

            // The reply arrives later in ItemLikeResponseListener or ItemLikeErrorListener. No
            // accountId check is made before sending.
            App.getInstance().addToRequestQueue(likeRequest);
        }else{
            Toast toast = Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getText(R.string.msg_network_error), Toast.LENGTH_SHORT);
            toast.show();
        }
	}
}
