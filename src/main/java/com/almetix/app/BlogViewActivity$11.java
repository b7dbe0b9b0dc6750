package com.almetix.app;

import com.a.a.p.a_2;
import com.a.a.p.b_2;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads every comment for the post shown. Its listener sorts them and builds the add-comment box.
 */
final class BlogViewActivity$11 extends JsonObjectRequest {

	BlogViewActivity$11(BlogViewActivity blogViewActivity, String s, b_2 listener, a_2 errorListener) {
		super(s, listener, errorListener);
		this.activity = blogViewActivity;
	}

	@Override
	protected final Map<String, String> e() {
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
