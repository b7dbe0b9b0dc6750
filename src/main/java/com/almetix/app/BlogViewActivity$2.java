package com.almetix.app;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request that posts a new comment. Its parameters are read from the activity when the request is
 * sent.
 */
final class BlogViewActivity$2 extends JsonObjectRequest {

	BlogViewActivity$2(BlogViewActivity blogViewActivity, String s, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(s, listener, errorListener);
		this.activity = blogViewActivity;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		params.put("itemId", Integer.toString(activity.blog.id));
		// Reads commentText from the activity, so it must be set before the request runs; the
		// click handler does this.
		params.put("commentText", activity.commentText);
		return params;
	}

	final BlogViewActivity activity;
}
