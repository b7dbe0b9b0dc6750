/*
 * Applies the server's reply to a like request to the tapped FeedItem, then asks the adapter to
 * redraw so the row shows the new state.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeResponseListener implements Response.Listener<JSONObject> {

    final LikeListener owner;

    LikeResponseListener(final LikeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(JSONObject response) {

        try {
            // Parsing json object response
            // response will be a json object
            boolean error = response.getBoolean("error");

            // check for error flag
            if (!error) {
                // process like
                owner.item.likesCount = response.getInt("likesCount");
                owner.item.myLike = response.getBoolean("myLike");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // This runs on success, on an error flag and on a parse failure alike. After a reply
            // such as likesCount 5 with myLike true, getView rebinds the row with the active like
            // icon.
            owner.adapter.notifyDataSetChanged();
        }

    }

}
