/*
 * Handles the JSON reply to a follow request by reading its "error" flag; a JSONException from a
 * missing or non-boolean flag is only printed.
 */
package com.almetix.app.chat;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class FollowResponseListener implements Response.Listener<JSONObject> {

	final UserProfile profile;

	public FollowResponseListener(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public final void onResponse(JSONObject response) {
		try {
			response.getBoolean("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
