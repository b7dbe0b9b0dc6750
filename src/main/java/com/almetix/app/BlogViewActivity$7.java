package com.almetix.app;

import android.util.Log;

import com.a.a.p.a_2;
import com.a.a.u;

final class BlogViewActivity$7 implements a_2 {

    BlogViewActivity$7(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void a(u error) {
        // A failure leaves the related container hidden.
        Log.e("message", " Failed response");
    }

    final BlogViewActivity activity;
}
