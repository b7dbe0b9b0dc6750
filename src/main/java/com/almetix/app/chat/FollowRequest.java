/*
 * A request that sends the app's session credentials together with one profile's id to the given
 * URL; the profile is held from construction until getParams builds the parameter map.
 */
package com.almetix.app.chat;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class FollowRequest extends JsonObjectRequest {

	final UserProfile profile;

	public FollowRequest(UserProfile profile, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
		this.profile = profile;
	}

	@Override
	protected final Map<String, String> getParams() {
		// A fresh map is built on each call, so the App singleton's session values are read when
		// the parameters are built, not when the request is constructed.
		Map<String, String> params = new HashMap<String, String>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		params.put("profileId", Long.toString(profile.id));
		return params;
	}
}
