package com.almetix.app;

import android.view.View;
import android.widget.Button;

/**
 * Handles the add-comment tap. Empty input sends nothing.
 */
final class BlogViewActivity$9$2 implements View.OnClickListener {

    BlogViewActivity$9$2(BlogViewActivity$9 commentsListener) {
        this.listener = commentsListener;
    }

    @Override
    public final void onClick(View view) {
        // Stored so the success listener can enable this button again.
        listener.activity.clickedButton = (Button) view;
        listener.activity.commentText = listener.activity.commentInput.getText().toString();
        if (!listener.activity.commentText.isEmpty()) {
            BlogViewActivity.postComment(listener.activity);
            // Disabled until the reply, to stop duplicate posts from repeated taps.
            listener.activity.addCommentButton.setEnabled(false);
        }
    }

    final BlogViewActivity$9 listener;
}
