/*
 * Writes the server's like result onto the shared FeedItem, then refreshes the adapter so the row
 * redraws with the new count and icon.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeLabelResponseListener implements Response.Listener<JSONObject> {
    final LikeLabelListener listener;

    LikeLabelResponseListener(LikeLabelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The item changes only when error is false. A missing key throws JSONException, which
            // is printed, possibly after likesCount has already been written.
            if (!response.getBoolean("error")) {
                this.listener.item.likesCount = response.getInt("likesCount");
                this.listener.item.myLike = response.getBoolean("myLike");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
        	// Runs on success and failure alike, so the list rebinds every time.
        	listener.adapter.notifyDataSetChanged();
        }
    }
}
