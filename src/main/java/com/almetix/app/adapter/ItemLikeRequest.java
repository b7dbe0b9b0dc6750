package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * POST parameters for the like endpoint. They are read when the request builds its body, so the
 * current session values at that moment are used, not those at click time.
 */
final class ItemLikeRequest extends CustomRequest {
    final ItemLikeListener listener;

    ItemLikeRequest(ItemLikeListener itemlikelistener, String s, p.b_2 responselistener, p.a_2 errorlistener) {
        super(s, responselistener, errorlistener);
        listener = itemlikelistener;
    }

	@Override
	protected final Map<String, String> e() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        // Identifies the target item by the id of the FeedItem that was bound when the listener
        // was created.
        params.put("itemId", Long.toString(listener.item.id));
        return params;
	}
}
