package com.almetix.app;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.almetix.app.chat.Comment;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a successful add-comment reply by showing the new comment without reloading the list.
 */
final class BlogViewActivity$12 implements Response.Listener<JSONObject> {

    BlogViewActivity$12(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onResponse(JSONObject obj) {
        JSONObject response = (JSONObject) obj;
        Log.d("message", response.toString());
        try {
            if (!response.getBoolean("error")) {
                activity.clickedButton.setEnabled(true);
                if (response.has("comment")) {
                    JSONObject commentJson = response.getJSONObject("comment");
                    Comment comment = new Comment(commentJson);
                    activity.allComments.add(comment);
                    // The count is the size of allComments, not a server total, so it includes
                    // comments not shown yet. With 5 loaded, one new comment gives "6 Comments".
                    String countText = activity.allComments.size() <= 0 ? "0 comments" : activity.allComments.size() != 1 ? (new StringBuilder()).append(String.valueOf(activity.allComments.size())).append(" Comments").toString() : (new StringBuilder()).append(String.valueOf(activity.allComments.size())).append(" Comment").toString();
                    activity.commentCountView.setText(countText);
                    activity.commentCountTopView.setText(countText);
                    activity.commentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_comment);
                    View commentView = activity.getLayoutInflater().inflate(R.layout.blog_comment_template, activity.commentContainer, false);
                    ImageView commentAuthorPhoto = (ImageView) commentView.findViewById(R.id.commentAuthorPhoto);
                    if (!BlogViewActivity.checkActivityDestroyed(activity))
                    {
                        Glide.with(activity).load(comment.fromUserPhotoUrl).into(commentAuthorPhoto);
                    }
                    ((TextView) commentView.findViewById(R.id.txt_author)).setText(comment.fromUserFullname);
                    ((TextView) commentView.findViewById(R.id.txt_timeAgo)).setText(comment.timeAgo);
                    ((TextView) commentView.findViewById(R.id.txt_comment)).setText(comment.text);
                    // The newest comment goes on top, as the loaded ones are ordered; index 0 also
                    // works when the post had no comments.
                    activity.commentContainer.addView(commentView, 0);
                }
                activity.commentInput.setText(null);
            }
        }
        catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        } finally {
            // Enabled again after any reply, so a failed comment can be sent again.
            activity.addCommentButton.setEnabled(true);
            Log.d("STREAM success", response.toString());
        }
    }

    final BlogViewActivity activity;
}
