package com.almetix.app.chat;

import com.a.a.p;
import com.a.a.u;

public final class ChatConversationErrorListener implements p.a_2 {

	final ChatConversation conversation;

	public ChatConversationErrorListener(ChatConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public final void a(u error) {

	}
}
