/*
 * Holds one chat message. The JSON constructor copies named keys into public fields and stops
 * without an error at the first key that is missing or has the wrong type, so later fields keep
 * their defaults. The no-argument constructor leaves every field at its default.
 */
package com.almetix.app.chat;

import android.app.Application;

import com.almetix.app.api.ApiUrls;

import org.json.JSONObject;

/**
 * Represents a chat message parsed from a JSON object.
 *
 */
public final class Message extends Application implements ApiUrls {

	public String fromUserFullname;
	public String fromUserPhotoUrl;
	public String message;
	public String imgUrl;
	public String timeAgo;
	public String date;
	public int id;
	/**
	 * unread is never read from JSON, so it starts at 0 with either constructor.
	 */
	public int unread = 0;

	public long fromUserId;
	public int fromUserState;
	public int fromUserVerify;

	public Message() {

	}

	public int createAt;

	public String fromUserUsername;

	public Message(JSONObject data) {
		try {
			this.id = data.getInt("id");
			// fromUserId is read as a long, while id, createAt and the state and verify flags are
			// read as int.
			this.fromUserId = data.getLong("fromUserId");
			this.fromUserState = data.getInt("fromUserState");
			this.fromUserVerify = data.getInt("fromUserVerify");
			this.fromUserUsername = data.getString("fromUserUsername");
			this.fromUserFullname = data.getString("fromUserFullname");
			this.fromUserPhotoUrl = data.getString("fromUserPhotoUrl");
			this.message = data.getString("message");
			this.imgUrl = data.getString("imgUrl");
			this.createAt = data.getInt("createAt");
			this.date = data.getString("date");
			this.timeAgo = data.getString("timeAgo");

		} catch (Throwable ex) {

		} 
	}

}
