/*
 * Holds one article, filled either from a JSON object or from a Parcel so that Android components
 * can pass it between them. writeToParcel and the Parcel constructor must handle the fields in the
 * same order and with the same types: id first, then the strings, then viewCount and commentCount.
 * This matters because a Parcel is read back by position, not by name. The JSON constructor reads
 * named keys and logs the whole object whether parsing succeeds or fails.
 */
package com.almetix.app.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * Represents an article parsed from a JSON object.
 *
 */
public final class Post implements Parcelable {
	public String authorFullname;
	public String authorPhoto;
	private String categories;
	public String createdAgo;
	public String imgNormal;
	private String imgResized;
	public String imgSmall;
	private String imgThumb;
	public String content;
	private String removeAt;
	public String slug;
	private String status;
	private String tags;
	public String title;
	private String updated;
	public int viewCount;
	public int id;
	public int commentCount;

	/****************************************
	 ** PARCELABLE IMPLEMENTATION ***********
	 ****************************************/
	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator() {
		@Override
		public Post createFromParcel(Parcel in) {
			return new Post(in);
		}

		// Android calls this to allocate arrays of Post, and the slots start as null.
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	/**
	 * The reads mirror writeToParcel step by step. A field added, removed or moved in only one of
	 * the two methods shifts every later value, so a string would land in the wrong field.
	 */
	protected Post(Parcel in) {
		this.id = in.readInt();
		this.authorFullname = in.readString();
		this.authorPhoto = in.readString();
		this.categories = in.readString();
		this.createdAgo = in.readString();
		this.imgNormal = in.readString();
		this.imgResized = in.readString();
		this.imgSmall = in.readString();
		this.imgThumb = in.readString();
		this.content = in.readString();
		this.removeAt = in.readString();
		this.slug = in.readString();
		this.status = in.readString();
		this.tags = in.readString();
		this.title = in.readString();
		this.updated = in.readString();
		this.viewCount = in.readInt();
		this.commentCount = in.readInt();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.authorFullname);
		dest.writeString(this.authorPhoto);
		dest.writeString(this.categories);
		dest.writeString(this.createdAgo);
		dest.writeString(this.imgNormal);
		dest.writeString(this.imgResized);
		dest.writeString(this.imgSmall);
		dest.writeString(this.imgThumb);
		dest.writeString(this.content);
		dest.writeString(this.removeAt);
		dest.writeString(this.slug);
		dest.writeString(this.status);
		dest.writeString(this.tags);
		dest.writeString(this.title);
		dest.writeString(this.updated);
		dest.writeInt(this.viewCount);
        dest.writeInt(this.commentCount);
	}

	/**
	 * Instantiate given a JSONObject.
	 *
	 * @param data the article JSON
	 */
	public Post(JSONObject data) {
		try {
			this.authorFullname = data.getString("authorFullname");
			this.categories = data.getString("categories");
			this.createdAgo = data.getString("createdAgo");
			this.imgNormal = data.getString("imgNormal");
			this.imgResized = data.getString("imgResized");
			this.imgSmall = data.getString("imgSmall");
			this.imgThumb = data.getString("imgThumb");
			// The article body comes from the "post" key, not from a key called "content".
			this.content = data.getString("post");
			this.removeAt = data.getString("removeAt");
			this.slug = data.getString("slug");
			this.status = data.getString("status");
			this.tags = data.getString("tags");
			this.title = data.getString("title");
			this.updated = data.getString("updated");
			this.viewCount = data.getInt("viewCount");
			// id is read near the end, so if an earlier key fails, id stays 0.
			this.id = data.getInt("id");
			this.authorPhoto = data.getString("authorPhoto");
            // This key is snake_case, unlike the camelCase keys above it.
            this.commentCount = data.getInt("comment_count");
		} catch (Throwable ex) {
			// When parsing fails, the message and the raw JSON are logged and the constructor
			// still returns normally. Fields not yet reached keep their defaults.
			Log.e("Chat", "Could not parse malformed JSON: \"" + ex.getMessage() + data.toString() + "\"");
		} finally {
			// Display out the key/value pairs
			Log.d("Chat", data.toString());
		}
	}
}
