package com.almetix.app;

import com.almetix.app.chat.Comment;

import java.util.Comparator;

// Orders comments by id, highest first.
final class BlogViewActivity$9$1 implements Comparator {

    BlogViewActivity$9$1(BlogViewActivity$9 commentsListener) {
        this.listener = commentsListener;
    }

    @Override
    public final int compare(Object first, Object second) {
        Comment left = (Comment) first;
        Comment right = (Comment) second;
        // The parameter is reused to hold the right-hand id.
        first = Long.valueOf(right.id);
        Long leftId = Long.valueOf(left.id);
        return ((Long) (first)).compareTo(leftId);
    }

    final BlogViewActivity$9 listener;
}
