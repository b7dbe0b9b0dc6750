package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * POST parameters for the like call. The same item id is sent each time, so the server decides
 * between like and unlike.
 */
final class LikeIconRequest extends ApiRequest {
    final LikeIconListener listener;

    LikeIconRequest(LikeIconListener paramLikeIconListener, String paramString, p.b_2 paramResponseListener, p.a_2 paramErrorListener) {
        super(paramString, paramResponseListener, paramErrorListener);
        this.listener = paramLikeIconListener;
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
