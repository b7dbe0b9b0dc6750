package com.almetix.app;

import android.util.Log;

import com.a.a.p.a_2;
import com.a.a.u;

final class BlogViewActivity$4 implements a_2 {

	BlogViewActivity$4(BlogViewActivity blogViewActivity) {
		this.activity = blogViewActivity;
	}

	@Override
	public final void a(u error) {
		// Only logs; the count shown keeps the value that came with the post.
		Log.e("TAG", "Error");
		error.printStackTrace();
	}

	final BlogViewActivity activity;
}
