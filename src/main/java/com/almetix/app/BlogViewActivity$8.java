package com.almetix.app;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches posts related to the current one by slug, always in English.
 */
final class BlogViewActivity$8 extends JsonObjectRequest {

    BlogViewActivity$8(BlogViewActivity blogViewActivity, String s, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(s, listener, errorListener);
        this.activity = blogViewActivity;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        // Needs the blog slug, so blog must be set before the request runs.
        params.put("slug", activity.blog.slug);
        params.put("language", "en");
        return params;
    }

    final BlogViewActivity activity;
}
