package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the session credentials and the item id. The server's response decides whether this is a
 * like or an unlike.
 */
final class LikeButtonRequest extends ApiRequest {
    final LikeButtonListener listener;

    LikeButtonRequest(LikeButtonListener paramLikeButtonListener, String paramString, p.b_2 paramResponseListener, p.a_2 paramErrorListener) {
        super(paramString, paramResponseListener, paramErrorListener);
        this.listener = paramLikeButtonListener;
    }

    @Override
    protected Map<String, String> e() {
        Map<String, String> localMap = new HashMap<>();
        localMap.put("apiVersion", App.getInstance().apiVersion);
        localMap.put("accountId", Long.toString(App.getInstance().accountId));
        localMap.put("accessToken", App.getInstance().accessToken);
        localMap.put("itemId", Long.toString(listener.item.id));

        return localMap;
    }
}
