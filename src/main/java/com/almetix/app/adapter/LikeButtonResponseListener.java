/*
 * Applies the server's like result to the shared FeedItem, then refreshes the adapter so the row
 * redraws with the new count and icon.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeButtonResponseListener implements Response.Listener<JSONObject> {
    final LikeButtonListener listener;

    LikeButtonResponseListener(LikeButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Fields are copied only when error is false. A missing key throws JSONException,
            // which is printed, and by then likesCount may already be written.
            if (!response.getBoolean("error")) {
                this.listener.item.likesCount = response.getInt("likesCount");
                this.listener.item.myLike = response.getBoolean("myLike");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
        	// Runs on every outcome, so the list rebinds even when nothing changed.
        	listener.adapter.notifyDataSetChanged();
        }
    }
}
