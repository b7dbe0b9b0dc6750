package com.almetix.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class BlogViewActivity$10 implements Response.ErrorListener {

    BlogViewActivity$10(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
    }

    final BlogViewActivity activity;
}
