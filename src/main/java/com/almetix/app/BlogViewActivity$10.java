package com.almetix.app;

import com.a.a.p.a_2;
import com.a.a.u;

final class BlogViewActivity$10 implements a_2 {

    BlogViewActivity$10(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void a(u error) {
    }

    final BlogViewActivity activity;
}
