package com.almetix.app;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads every comment for the post shown. Its listener sorts them and builds the add-comment box.
 */
final class BlogViewActivity$11 extends JsonObjectRequest {

	BlogViewActivity$11(BlogViewActivity blogViewActivity, String s, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(s, listener, errorListener);
		this.activity = blogViewActivity;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		// blog must already be set, because the parameters are built when the request is sent.
		params.put("itemId", Integer.toString(activity.blog.id));
		return params;
	}

	final BlogViewActivity activity;
}
