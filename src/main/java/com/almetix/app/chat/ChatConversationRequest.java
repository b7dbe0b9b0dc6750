package com.almetix.app.chat;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public final class ChatConversationRequest extends CustomRequest {

	final ChatConversation conversation;

	public ChatConversationRequest(ChatConversation conversation, String url, p.b_2 listener, p.a_2 errorListener) {
		super(url, listener, errorListener);
		this.conversation = conversation;
	}

	@Override
	protected final Map<String, String> e() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		params.put("profileId", Long.toString(conversation.id));
		return params;
	}
}
