package com.almetix.app;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.almetix.app.chat.Comment;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the comment list: it fills allComments, sorts newest first, shows the first page, then
 * adds the input box.
 */
final class BlogViewActivity$9 implements Response.Listener<JSONObject> {

    BlogViewActivity$9(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onResponse(JSONObject obj) {
        JSONObject response = (JSONObject) obj;
        Log.e("Response", response.toString());
        try {
            boolean hasError = response.getBoolean("error");
            if (!hasError) {
                if (response.has("comments")) {
                    JSONArray comments = response.getJSONArray("comments");
                    // The info layout shows only when the reply has a comments key, even if it is
                    // empty.
                    activity.commentInfoLayout.setVisibility(View.VISIBLE);
                    String countText = comments.length() <= 0 ? "0 comments" : comments.length() != 1 ? (new StringBuilder()).append(String.valueOf(comments.length())).append(" Comments").toString() : (new StringBuilder()).append(String.valueOf(comments.length())).append(" Comment").toString();
                    activity.commentCountView.setText(countText);
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject commentJson = (JSONObject) comments.get(i);
                        Comment comment = new Comment(commentJson);
                        activity.allComments.add(comment);
                    }

                }
                // Sorting runs before paging so the first page holds the highest ids.
                Collections.sort(activity.allComments, new BlogViewActivity$9$1(this));
                // This call also looks up addCommentContainer, which the next lines use, so it
                // must come first.
                BlogViewActivity.showMoreComments(activity);

                activity.addCommentView = activity.getLayoutInflater().inflate(R.layout.add_comment_template, activity.addCommentContainer, false);
                activity.addCommentButton = (Button) activity.addCommentView.findViewById(R.id.btn_add_comment);
                activity.commentInput = (EditText) activity.addCommentView.findViewById(R.id.comment_txt);
                activity.addCommentButton.setOnClickListener(new BlogViewActivity$9$2(this));
                // Added only on a successful reply, so the input box is missing after an error.
                activity.addCommentContainer.addView(activity.addCommentView);
            }
        }
        catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        }
        finally
        {
            Log.d("STREAM success", response.toString());
        }
    }

    final BlogViewActivity activity;
}
