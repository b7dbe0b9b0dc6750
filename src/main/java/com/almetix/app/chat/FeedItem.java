/*
 * Carries one feed entry or question from the server's JSON into the lists and from screen to
 * screen through a Parcel. The JSON constructor fills every field except repliesCount, markCount,
 * viewMode, replied and marked, which keep 0 or false there until other code assigns them. The
 * Parcel constructor and writeToParcel move the fields as one long array, one int array, two boxed
 * Booleans, two ints and one string array. Both must therefore list the fields in the same order,
 * and a field added to one must be added to the other at the same index.
 */
package com.almetix.app.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A feed item or question, parsed from the item JSON (keys are the field names; the author's are
 * fromUser*). A missing key leaves "" or 0, so the adapters can read every text without a null check.
 */
public final class FeedItem implements Parcelable {
    /**
     * Seven longs, parcelled as one array in this order (indexes 0 to 6); a new long needs an
     * entry in the writeToParcel array and a matching index in the Parcel constructor.
     */
    public long id, authorId, originalAuthorId, rePostId, likeId, parentId, commentAuthorId;
    /**
     * This line and the next declare the thirteen ints, parcelled as one array in declaration
     * order, indexes 0 to 12.
     */
    public int verified, authorHidden, groupId, accessMode, rePostRemoved, rePostVerified;
    public int likesCount, commentsCount, sharesCount, repliesCount, markCount, viewMode, commentAuthorVerified;
    /**
     * Boxed so they can hold null: writeValue and readValue carry a null through a Parcel, while
     * the JSON constructor always stores a non-null value, since optBoolean turns a missing key
     * into false.
     */
    public Boolean myLike, shared;
    /**
     * Plain booleans, parcelled as the ints 1 or 0; the JSON constructor leaves them false.
     */
    public boolean replied, marked;
    /**
     * The thirty-one strings on this line and the next six go into the parcel as one array in
     * declaration order: this line is indexes 0 to 7, and the private ones below are 26 to 30.
     */
    public String authorName, post, imgUrl, contentText, contentImageUrl, videoUrl, youtubeId, youtubeImageUrl;
    public String linkUrl, linkTitle, linkDescription, linkImageUrl;
    public String rePostTimeAgo, rePostAuthorName, rePostUsername, rePostPost, rePostImgUrl;
    public String timeAgo, tag;
    public String firstCommentText, commentAuthorName, commentAuthorPhoto, commentTimeAgo;
    public String highlightText, highlightImageUrl, highlightUrl;
    /**
     * Private, read only through the getters below; they are the last five strings in the parcel
     * array.
     */
    private String authorPhotoUrl, rePostAuthorPhotoUrl, city, country, url;

    /**
     * Each opt* call returns a default instead of throwing, so JSON with only some of the keys
     * still yields a usable object.
     */
    public FeedItem(JSONObject data) {
        id = data.optLong("id");
        authorId = data.optLong("fromUserId");
        originalAuthorId = data.optLong("originalAuthorId");
        rePostId = data.optLong("rePostId");
        likeId = data.optLong("likeId");
        parentId = data.optLong("parentId");
        commentAuthorId = data.optLong("commentAuthorId");
        verified = data.optInt("fromUserVerify");
        authorHidden = data.optInt("authorHidden");
        groupId = data.optInt("groupId");
        accessMode = data.optInt("accessMode");
        rePostRemoved = data.optInt("rePostRemoved");
        rePostVerified = data.optInt("rePostVerified");
        likesCount = data.optInt("likesCount");
        commentsCount = data.optInt("commentsCount");
        sharesCount = data.optInt("sharesCount");
        commentAuthorVerified = data.optInt("commentAuthorVerified");
        myLike = data.optBoolean("myLike");
        shared = data.optBoolean("shared");
        authorName = data.optString("fromUserFullname");
        post = data.optString("post");
        imgUrl = data.optString("imgUrl");
        contentText = data.optString("contentText");
        contentImageUrl = data.optString("contentImageUrl");
        videoUrl = data.optString("videoUrl");
        youtubeId = data.optString("youtubeId");
        youtubeImageUrl = data.optString("youtubeImageUrl");
        linkUrl = data.optString("linkUrl");
        linkTitle = data.optString("linkTitle");
        linkDescription = data.optString("linkDescription");
        linkImageUrl = data.optString("linkImageUrl");
        rePostTimeAgo = data.optString("rePostTimeAgo");
        rePostAuthorName = data.optString("rePostAuthorName");
        rePostUsername = data.optString("rePostUsername");
        rePostPost = data.optString("rePostPost");
        rePostImgUrl = data.optString("rePostImgUrl");
        timeAgo = data.optString("timeAgo");
        tag = data.optString("tag");
        firstCommentText = data.optString("firstCommentText");
        commentAuthorName = data.optString("commentAuthorName");
        commentAuthorPhoto = data.optString("commentAuthorPhoto");
        commentTimeAgo = data.optString("commentTimeAgo");
        highlightText = data.optString("highlightText");
        highlightImageUrl = data.optString("highlightImageUrl");
        highlightUrl = data.optString("highlightUrl");
        authorPhotoUrl = data.optString("fromUserPhotoUrl");
        rePostAuthorPhotoUrl = data.optString("rePostAuthorPhotoUrl");
        city = data.optString("city");
        country = data.optString("country");
        url = data.optString("url");
    }

    public String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    public String getRePostAuthorPhotoUrl() {
        return rePostAuthorPhotoUrl;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * ShareHelper.share puts this after the post text; it holds "" when the JSON had no url key.
     */
    public String getUrl() {
        return url;
    }

    /****************************************
     ** PARCELABLE IMPLEMENTATION ***********
     ****************************************/
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected FeedItem(Parcel in) {
        // createLongArray reads back the length writeLongArray stored, and the fixed indexes below
        // assume the seven longs written there; a shorter array would throw
        // ArrayIndexOutOfBoundsException.
        long[] longs = in.createLongArray();
        id = longs[0];
        authorId = longs[1];
        originalAuthorId = longs[2];
        rePostId = longs[3];
        likeId = longs[4];
        parentId = longs[5];
        commentAuthorId = longs[6];
        // Thirteen ints, at the same indexes as the int array in writeToParcel.
        int[] ints = in.createIntArray();
        verified = ints[0];
        authorHidden = ints[1];
        groupId = ints[2];
        accessMode = ints[3];
        rePostRemoved = ints[4];
        rePostVerified = ints[5];
        likesCount = ints[6];
        commentsCount = ints[7];
        sharesCount = ints[8];
        repliesCount = ints[9];
        markCount = ints[10];
        viewMode = ints[11];
        commentAuthorVerified = ints[12];
        // readValue needs no class loader for a Boolean and returns null when null was written.
        myLike = (Boolean) in.readValue(null);
        shared = (Boolean) in.readValue(null);
        // Only 1 reads as true; writeToParcel writes 1 or 0.
        replied = in.readInt() == 1;
        marked = in.readInt() == 1;
        // Thirty-one strings; indexes 26 to 30 are the private fields.
        String[] texts = in.createStringArray();
        authorName = texts[0];
        post = texts[1];
        imgUrl = texts[2];
        contentText = texts[3];
        contentImageUrl = texts[4];
        videoUrl = texts[5];
        youtubeId = texts[6];
        youtubeImageUrl = texts[7];
        linkUrl = texts[8];
        linkTitle = texts[9];
        linkDescription = texts[10];
        linkImageUrl = texts[11];
        rePostTimeAgo = texts[12];
        rePostAuthorName = texts[13];
        rePostUsername = texts[14];
        rePostPost = texts[15];
        rePostImgUrl = texts[16];
        timeAgo = texts[17];
        tag = texts[18];
        firstCommentText = texts[19];
        commentAuthorName = texts[20];
        commentAuthorPhoto = texts[21];
        commentTimeAgo = texts[22];
        highlightText = texts[23];
        highlightImageUrl = texts[24];
        highlightUrl = texts[25];
        authorPhotoUrl = texts[26];
        rePostAuthorPhotoUrl = texts[27];
        city = texts[28];
        country = texts[29];
        url = texts[30];
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order in each array here sets the indexes the Parcel constructor reads, so change
        // both together.
        dest.writeLongArray(new long[] {id, authorId, originalAuthorId, rePostId, likeId, parentId, commentAuthorId});
        dest.writeIntArray(new int[] {verified, authorHidden, groupId, accessMode, rePostRemoved, rePostVerified,
                likesCount, commentsCount, sharesCount, repliesCount, markCount, viewMode, commentAuthorVerified});
        // writeValue instead of writeInt, so a null Boolean comes back as null.
        dest.writeValue(myLike);
        dest.writeValue(shared);
        dest.writeInt(replied ? 1 : 0);
        dest.writeInt(marked ? 1 : 0);
        dest.writeStringArray(new String[] {authorName, post, imgUrl, contentText, contentImageUrl, videoUrl,
                youtubeId, youtubeImageUrl, linkUrl, linkTitle, linkDescription, linkImageUrl, rePostTimeAgo,
                rePostAuthorName, rePostUsername, rePostPost, rePostImgUrl, timeAgo, tag, firstCommentText,
                commentAuthorName, commentAuthorPhoto, commentTimeAgo, highlightText, highlightImageUrl,
                highlightUrl, authorPhotoUrl, rePostAuthorPhotoUrl, city, country, url});
    }
}
