/*
 * Volley error callback built with a UserProfile; onErrorResponse has an empty body, so an error
 * leaves everything unchanged.
 */
package com.almetix.app.chat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class FollowErrorListener implements Response.ErrorListener {

	final UserProfile profile;

	public FollowErrorListener(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {

	}
}
