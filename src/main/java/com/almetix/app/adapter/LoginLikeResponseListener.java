/*
 * Success callback for LoginLikeRequest: when "error" is false it stores the returned likesCount
 * and myLike on the FeedItem the row shows, then always triggers a redraw.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginLikeResponseListener implements Response.Listener<JSONObject> {
    final LoginLikeListener listener;

    LoginLikeResponseListener(LoginLikeListener listener) {
        this.listener = listener;
    }

	@Override
	public final void onResponse(JSONObject response) {
        try {
        	boolean error = response.getBoolean("error");
            if (!error) {
                // Assigned one by one, so if "myLike" is absent the new likesCount stays and the
                // JSONException is only printed.
                listener.item.likesCount =response.getInt("likesCount");
                listener.item.myLike =response.getBoolean("myLike");
            }
        } catch (JSONException e) {
			e.printStackTrace();
        } finally {
			// In finally so getView rebinds the row even when parsing fails or the server reports
			// an error.
			listener.adapter.notifyDataSetChanged();
        }

	}
}
