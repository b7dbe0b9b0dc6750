package com.almetix.app.chat;

import com.a.a.p;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatConversationResponseListener implements p.b_2 {

	final ChatConversation conversation;

	public ChatConversationResponseListener(ChatConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public final void a(Object response) {
		try {
			JSONObject json = (JSONObject) response;
			json.getBoolean("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
