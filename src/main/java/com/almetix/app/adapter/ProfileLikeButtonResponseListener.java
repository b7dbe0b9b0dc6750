package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates likesCount and myLike from the server reply, then always refreshes the adapter so the
 * row is bound again with the new state.
 */
final class ProfileLikeButtonResponseListener implements Response.Listener<JSONObject> {

    final ProfileLikeButtonListener owner;

    ProfileLikeButtonResponseListener(final ProfileLikeButtonListener owner) {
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
                // Set only when the error flag is false; a JSONException leaves the old values in
                // place.
                owner.item.myLike = response.getBoolean("myLike");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            owner.adapter.notifyDataSetChanged();
        }

    }

}
