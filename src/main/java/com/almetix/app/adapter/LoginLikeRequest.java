package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the same parameters to the same endpoint as ItemLikeRequest; the only difference is which
 * listener supplies the item.
 */
final class LoginLikeRequest extends CustomRequest {
    final LoginLikeListener listener;

    LoginLikeRequest(LoginLikeListener itemlikelistener, String s, p.b_2 responselistener, p.a_2 errorlistener) {
        super(s, responselistener, errorlistener);
        listener = itemlikelistener;
    }

	@Override
	protected final Map<String, String> e() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        // A value of 0 is never sent from here, because LoginLikeListener only builds this request
        // when accountId is non-zero.
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(listener.item.id));
        return params;
	}
}
