package com.almetix.app;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class BlogViewActivity$7 implements Response.ErrorListener {

    BlogViewActivity$7(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // A failure leaves the related container hidden.
        Log.e("message", " Failed response");
    }

    final BlogViewActivity activity;
}
