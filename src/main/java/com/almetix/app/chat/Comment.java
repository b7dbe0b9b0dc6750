/*
 * Builds one comment from a JSON object by reading named keys into its fields. The constructor
 * reads the keys in order, and any missing or mistyped key ends parsing without an error, so every
 * field after it keeps its Java default (null or 0).
 */
package com.almetix.app.chat;

import java.util.ArrayList;

import org.json.JSONObject;

public class Comment {
    public String fromUserFullname;
    public String fromUserPhotoUrl;
    public String timeAgo;
    public String text;
    public long id;
    private String fromUserUsername;

    public long postId;
    public long replyToId;
    public long fromUserId;

    public ArrayList<Comment> replies;

    public Comment(JSONObject comment) {
        try {
            this.id = comment.getLong("id");
            // postId, replyToId and fromUserId are read with getInt and then widened into long
            // fields.
            this.postId = comment.getInt("postId");
            this.replyToId = comment.getInt("replyToId");
            this.text = comment.getString("comment");

            this.fromUserFullname = comment.getString("fromUserFullname");
            this.fromUserUsername = comment.getString("fromUserUsername");
            this.fromUserId = comment.getInt("fromUserId");
            this.fromUserPhotoUrl = comment.getString("fromUserPhotoUrl");

            this.timeAgo = comment.getString("timeAgo");
        } catch (Throwable ex) {

        }
    }

}
