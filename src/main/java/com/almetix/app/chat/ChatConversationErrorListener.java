package com.almetix.app.chat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ChatConversationErrorListener implements Response.ErrorListener {

	final ChatConversation conversation;

	public ChatConversationErrorListener(ChatConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {

	}
}
