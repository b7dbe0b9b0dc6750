/*
 * Success callback for ItemLikeRequest: when the JSON "error" flag is false it copies likesCount
 * and myLike into the shared FeedItem, and in every case it asks the list to redraw.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class ItemLikeResponseListener implements Response.Listener<JSONObject> {
    final ItemLikeListener listener;

    ItemLikeResponseListener(ItemLikeListener listener) {
        this.listener = listener;
    }

	@Override
	public final void onResponse(JSONObject response) {
        try {
        	boolean error = response.getBoolean("error");
            if (!error) {
                // The fields are set one at a time, so a reply without "myLike" keeps the new
                // likesCount and only logs the JSONException.
                listener.item.likesCount =response.getInt("likesCount");
                listener.item.myLike =response.getBoolean("myLike");
            }
        } catch (JSONException e) {
			e.printStackTrace();
        } finally {
			// In finally so the row is rebound from the item even after a parse failure or an
			// error reply.
			listener.adapter.notifyDataSetChanged();
        }

	}
}
