/*
 * Holds one user's profile parsed from a server JSON object. The same object also serves as a
 * conversation entry when the JSON carries last-message fields. The JSON constructor fills fields
 * only when "error" is false, and any exception stops parsing partway. createFollowRequest pairs a
 * FollowRequest with a response listener and an error listener for the same profile.
 */
package com.almetix.app.chat;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.almetix.app.api.ApiUrls;

import org.json.JSONObject;

public final class UserProfile extends Application implements android.os.Parcelable, ApiUrls {

	public long id;
	public int state;
	private int accountType;
	public int sex;
	public int year;
	public int month;
	public int day;

	public String username;
	public String fullName;
	public String phone;
	public String location;
	public String fbPage;
	public String instagramPage;
	public String status;
	private int verify;
	public String lowPhotoUrl;
	public String normalPhotoUrl;
	public String bigPhotoUrl;
	public String normalCoverUrl;
	public int followersCount;
	public int friendsCount;
	public int postsCount;
	public int questionsCount;
	public int likesCount;
	public int photosCount;
	public int giftsCount;
	private int allowComments;
	public int allowMessages;

	/**
	 * These boxed flags start false, so they are non-null even when the JSON constructor stops
	 * early or the no-argument constructor is used.
	 */
	public Boolean blocked = false;
	public Boolean inBlackList = false;
	public Boolean follower = false;
	public Boolean follow = false;
	public Boolean online = false;
	public int lastAuthorize;
	private String lastAuthorizeDate;
	public String lastAuthorizeTimeAgo;
	/**
	 * This stays 0 when the response has no "distance" key.
	 */
	private double distance = 0;
	public String lastMessage;
	public String lastMessageAgo;
	public int newMessagesCount;

	public UserProfile() {
	}

	public UserProfile(JSONObject response) {
		try {
			// Keys are read in this order, and a missing or mistyped one throws. Every field after
			// it keeps its default: with no "phone" key, id through fullName are set while phone
			// and everything below stay at their defaults.
			if (!response.getBoolean("error")) {
				id = response.getLong("id");
				state = response.getInt("state");
				accountType = response.getInt("accountType");
				sex = response.getInt("sex");
				year = response.getInt("year");
				month = response.getInt("month");
				day = response.getInt("day");
				username = response.getString("username");
				fullName = response.getString("fullname");
				phone = response.getString("phone");
				location = response.getString("location");
				fbPage = response.getString("fb_page");
				instagramPage = response.getString("instagram_page");
				status = response.getString("status");
				verify = response.getInt("verify");
				lowPhotoUrl = response.getString("lowPhotoUrl");
				normalPhotoUrl = response.getString("normalPhotoUrl");
				bigPhotoUrl = response.getString("bigPhotoUrl");
				normalCoverUrl = response.getString("normalCoverUrl");
				followersCount = response.getInt("followersCount");
				friendsCount = response.getInt("friendsCount");
				postsCount = response.getInt("postsCount");
				questionsCount = response.getInt("questionsCount");
				likesCount = response.getInt("likesCount");
				photosCount = response.getInt("photosCount");
				giftsCount = response.getInt("giftsCount");
				allowComments = response.getInt("allowComments");
				allowMessages = response.getInt("allowMessages");
				inBlackList = response.getBoolean("inBlackList");
				follower = response.getBoolean("follower");
				follow = response.getBoolean("follow");
				online = response.getBoolean("online");
				blocked = response.getBoolean("blocked");
				lastAuthorize = response.getInt("lastAuthorize");
				lastAuthorizeDate = response.getString("lastAuthorizeDate");
				lastAuthorizeTimeAgo = response.getString("lastAuthorizeTimeAgo");

				if (response.has("distance")) {
					distance = response.getDouble("distance");
				}

				// A conversation is the other user's profile with its last message.
				if (response.has("lastMessage")) {
					// Only lastMessage's presence is tested. lastMessageAgo and newMessagesCount
					// are then required, and a missing one ends parsing with lastMessage already
					// set.
					lastMessage = response.getString("lastMessage");
					lastMessageAgo = response.getString("lastMessageAgo");
					newMessagesCount = response.getInt("newMessagesCount");
				}
			}
		} catch (Throwable e) {
			// a malformed response leaves the remaining fields at their defaults
		}
	}

	/**
	 * Follows the profile, or unfollows it when already followed: the server toggles.
	 */
	public static FollowRequest createFollowRequest(UserProfile profile) {
		// followProfileUrl comes from the ApiUrls interface this class implements. The same
		// profile is handed to the request and to both listeners.
		return new FollowRequest(profile, followProfileUrl,
				new FollowResponseListener(profile), new FollowErrorListener(profile));
	}

	public final Boolean isVerified() {
		// Any positive verify value counts as verified, while 0 and negative values do not.
		return verify > 0;
	}

	public final String getLocation() {
		// A null location is replaced in the field itself, so callers never get null and later
		// direct reads of the field see the same value.
		if (location == null) location = "";
		return location;
	}

	@Override
	public final int describeContents() {
		// Zero means the parcelled content holds no file descriptors or other special objects.
		return 0;
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public final UserProfile createFromParcel(Parcel source) {
			return new UserProfile();
		}

		@Override
		public final UserProfile[] newArray(int size) {
			// The array has the requested length, with every element null.
			return new UserProfile[size];
		}
	};

	@Override
	public final void writeToParcel(Parcel dest, int flags) {

	}
}
