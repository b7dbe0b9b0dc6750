package com.almetix.app.chat;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ChatConversationRequest extends JsonObjectRequest {

	final ChatConversation conversation;

	public ChatConversationRequest(ChatConversation conversation, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
		this.conversation = conversation;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("accountId", Long.toString(App.getInstance().accountId));
		params.put("accessToken", App.getInstance().accessToken);
		params.put("profileId", Long.toString(conversation.id));
		return params;
	}
}
