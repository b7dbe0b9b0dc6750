package com.almetix.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class BlogViewActivity$13 implements Response.ErrorListener {

    BlogViewActivity$13(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        activity.addCommentButton.setEnabled(true);
    }

    final BlogViewActivity activity;
}
