package com.almetix.app.chat;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatConversationResponseListener implements Response.Listener<JSONObject> {

	final ChatConversation conversation;

	public ChatConversationResponseListener(ChatConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public final void onResponse(JSONObject response) {
		try {
			response.getBoolean("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
