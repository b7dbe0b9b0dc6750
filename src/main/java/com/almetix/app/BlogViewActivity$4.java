package com.almetix.app;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class BlogViewActivity$4 implements Response.ErrorListener {

	BlogViewActivity$4(BlogViewActivity blogViewActivity) {
		this.activity = blogViewActivity;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		// Only logs; the count shown keeps the value that came with the post.
		Log.e("TAG", "Error");
		error.printStackTrace();
	}

	final BlogViewActivity activity;
}
