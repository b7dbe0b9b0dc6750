package com.almetix.app;

import android.util.Log;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server to record a view. It sends the count the client already had as "counted".
 */
final class BlogViewActivity$5 extends JsonObjectRequest {

	BlogViewActivity$5(BlogViewActivity blogViewActivity, String s, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int i, int j) {
		super(s, listener, errorListener);
		activity = blogViewActivity;
		counted = i;
		postId = j;
	}

	@Override
	protected final Map<String, String> getParams() {
		// Logs the account and post ids each time the parameters are built.
		Log.i("TAG", (new StringBuilder("accountId:")).append(Long.toString(App.getInstance().accountId)).toString());
		Log.i("TAG", (new StringBuilder("counted:")).append(Integer.toString(counted)).toString());
		Log.i("TAG", (new StringBuilder("id:")).append(Integer.toString(postId)).toString());
		Map<String, String> params = new HashMap<>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		params.put("counted", Integer.toString(counted));
		params.put("id", Integer.toString(postId));
		return params;
	}

	final BlogViewActivity activity;
	final int counted;
	final int postId;
}
