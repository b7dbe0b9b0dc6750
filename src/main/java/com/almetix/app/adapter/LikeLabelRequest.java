package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.ApiRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters are read from App on each send: API version, account, access token and item id.
 */
final class LikeLabelRequest extends ApiRequest {
    final LikeLabelListener listener;

    LikeLabelRequest(LikeLabelListener paramLikeLabelListener, String paramString, p.b_2 paramResponseListener, p.a_2 paramErrorListener) {
        super(paramString, paramResponseListener, paramErrorListener);
        this.listener = paramLikeLabelListener;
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
