package com.almetix.app;

import android.content.Intent;
import android.view.View;

import com.almetix.app.chat.Post;

/**
 * Opens the tapped related post in a new BlogViewActivity on top of the current one.
 */
final class BlogViewActivity$6$1 implements View.OnClickListener {

    BlogViewActivity$6$1(BlogViewActivity$6 relatedPostsListener, Post post) {
        this.listener = relatedPostsListener;
        this.post = post;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(listener.activity, BlogViewActivity.class);
        intent.putExtra("blog", post);
        // The new activity reads both extras in onCreate; the author image comes from the related
        // post itself.
        intent.putExtra("authorImage", post.authorPhoto);
        listener.activity.startActivity(intent);
    }

    final Post post;
    final BlogViewActivity$6 listener;
}
