/*
 * Callback for an action on the comment at a list position.
 */
package com.almetix.app.util;

public interface CommentActionListener {
    void onCommentAction(int position);

}
