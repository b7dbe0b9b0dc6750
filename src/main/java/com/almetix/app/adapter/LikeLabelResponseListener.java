package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeLabelResponseListener implements Response.Listener<JSONObject> {
    final LikeLabelListener listener;

    LikeLabelResponseListener(LikeLabelListener paramLikeLabelListener) {
        this.listener = paramLikeLabelListener;
    }

    /**
     * Applies the server's likesCount and myLike only when "error" is false. The list is refreshed
     * in finally.
     */
    @Override
    public void onResponse(JSONObject response) {
        JSONObject localJSONObject = (JSONObject) response;
        try {
            if (!localJSONObject.getBoolean("error")) {
                this.listener.item.likesCount = localJSONObject.getInt("likesCount");
                this.listener.item.myLike = localJSONObject.getBoolean("myLike");
            }
        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        } finally {
        	listener.adapter.notifyDataSetChanged();
        }
    }
}
