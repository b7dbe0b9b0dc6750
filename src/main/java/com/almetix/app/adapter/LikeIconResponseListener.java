/*
 * Copies the server's like result onto the shared FeedItem, then refreshes the adapter so the row
 * redraws with the new count and icon.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeIconResponseListener implements Response.Listener<JSONObject> {
    final LikeIconListener listener;

    LikeIconResponseListener(LikeIconListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Only a response with error false changes the item. A missing key throws
            // JSONException, which is printed, and likesCount may already have been set.
            if (!response.getBoolean("error")) {
                this.listener.item.likesCount = response.getInt("likesCount");
                this.listener.item.myLike = response.getBoolean("myLike");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
        	// Runs whether or not parsing succeeded, so the list always rebinds.
        	listener.adapter.notifyDataSetChanged();
        }
    }
}
