/*
 * Like request issued by the like icon for its listener's FeedItem, with parameters filled from
 * the App singleton's session fields.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LikeIconRequest extends JsonObjectRequest {
    final LikeIconListener listener;

    LikeIconRequest(LikeIconListener listener, String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(url, responseListener, errorListener);
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> localMap = new HashMap<>();
        localMap.put("apiVersion", App.getInstance().apiVersion);
        localMap.put("accountId", Long.toString(App.getInstance().accountId));
        localMap.put("accessToken", App.getInstance().accessToken);
        localMap.put("itemId", Long.toString(listener.item.id));

        return localMap;
    }
}
