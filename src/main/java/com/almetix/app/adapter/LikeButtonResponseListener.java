package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LikeButtonResponseListener implements Response.Listener<JSONObject> {
    final LikeButtonListener listener;

    LikeButtonResponseListener(LikeButtonListener paramLikeButtonListener) {
        this.listener = paramLikeButtonListener;
    }

    /**
     * The item is updated only when "error" is false. notifyDataSetChanged runs in finally, even
     * on a JSON failure.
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
