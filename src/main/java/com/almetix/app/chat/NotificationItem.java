/*
 * Holds one notification, built either from server JSON or from a Parcel. The JSON constructor
 * reads the keys in a fixed order and stops at the first one that is missing or cannot be
 * converted, leaving that field and all later ones at 0 or null. The Parcel pair writes and reads
 * the ten fields in one order: four ints, then three longs, then three strings.
 */
package com.almetix.app.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One notification parsed from a JSON object: who did what (type) to which item or profile.
 */
public final class NotificationItem implements Parcelable {
	public int type;
	public int postType;
	public int questionFlag;
	public int accessMode;
	public long itemId;
	public long profileId;
	public long fromUserId;
	public String fromUserFullName;
	public String fromUserPhotoUrl;
	public String timeAgo;

	public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
		@Override
		public NotificationItem createFromParcel(Parcel in) {
			return new NotificationItem(in);
		}

		@Override
		public NotificationItem[] newArray(int size) {
			return new NotificationItem[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes; swapping two reads would shift every later
	 * field.
	 */
	protected NotificationItem(Parcel in) {
		this.type = in.readInt();
		this.postType = in.readInt();
		this.questionFlag = in.readInt();
		this.accessMode = in.readInt();
		this.itemId = in.readLong();
		this.profileId = in.readLong();
		this.fromUserId = in.readLong();
		this.fromUserFullName = in.readString();
		this.fromUserPhotoUrl = in.readString();
		this.timeAgo = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeInt(this.postType);
		dest.writeInt(this.questionFlag);
		dest.writeInt(this.accessMode);
		dest.writeLong(this.itemId);
		dest.writeLong(this.profileId);
		dest.writeLong(this.fromUserId);
		dest.writeString(this.fromUserFullName);
		dest.writeString(this.fromUserPhotoUrl);
		dest.writeString(this.timeAgo);
	}

	public NotificationItem(JSONObject data) {
		// Example: JSON without postType sets type, then getInt throws on postType, so
		// questionFlag through timeAgo stay 0 or null and no error reaches the caller.
		try {
			this.type = data.getInt("type");
			this.postType = data.getInt("postType");
			this.questionFlag = data.getInt("questionFlag");
			this.accessMode = data.getInt("accessMode");
			this.itemId = data.getLong("itemId");
			this.profileId = data.getLong("profileId");
			this.fromUserId = data.getLong("fromUserId");
			// The key is fromUserFullname with a lowercase n, unlike the field name.
			this.fromUserFullName = data.getString("fromUserFullname");
			this.fromUserPhotoUrl = data.getString("fromUserPhotoUrl");
			this.timeAgo = data.getString("timeAgo");
		} catch (Throwable ex) {

		}
	}
}
