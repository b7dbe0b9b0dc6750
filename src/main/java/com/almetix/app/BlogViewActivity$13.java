package com.almetix.app;

import com.a.a.p.a_2;
import com.a.a.u;

final class BlogViewActivity$13 implements a_2 {

    BlogViewActivity$13(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void a(u error) {
    }

    final BlogViewActivity activity;
}
