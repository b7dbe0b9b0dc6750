package com.almetix.app.chat;

import org.json.JSONObject;

/**
 * An answer to a question: a Comment plus the author's badge, the replied-to names, the "Helpful"
 * count and state, and the link preview.
 */
public final class CommentItem extends Comment {
    public int verified;
    public String replyToFullName, replyToUsername;
    public long likesCount;
    public boolean myLike;
    public String linkUrl, linkImageUrl, linkTitle, linkDescription;

    /**
     * Missing keys leave 0, false or "", as in FeedItem.
     */
    public CommentItem(JSONObject comment) {
        super(comment);
        verified = comment.optInt("fromUserVerify");
        replyToFullName = comment.optString("replyToFullName");
        replyToUsername = comment.optString("replyToUsername");
        likesCount = comment.optLong("likesCount");
        myLike = comment.optBoolean("myLike");
        linkUrl = comment.optString("linkUrl");
        linkImageUrl = comment.optString("linkImageUrl");
        linkTitle = comment.optString("linkTitle");
        linkDescription = comment.optString("linkDescription");
    }

    /**
     * Only the flag changes here. likesCount is left as it was.
     */
    public void setMyLike(boolean myLike) {
        this.myLike = myLike;
    }
}
