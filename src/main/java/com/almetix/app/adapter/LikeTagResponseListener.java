/*
 * Copies likesCount and myLike from a like reply for LikeTagListener into the FeedItem, then
 * redraws the adapter's rows.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeTagResponseListener implements Response.Listener<JSONObject> {

    final LikeTagListener owner;

    LikeTagResponseListener(final LikeTagListener owner) {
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
            // This always runs, so getView rebinds the row from the item whether or not the fields
            // changed; this redraws the like icon from myLike and the count text from likesCount.
            owner.adapter.notifyDataSetChanged();
        }

    }

}
