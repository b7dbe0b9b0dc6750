/*
 * Volley request that sends a like action for one feed item. getParams builds a new map on each
 * call from App's current apiVersion, accountId and accessToken, plus the item id read through the
 * owning ItemLikeListener.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ItemLikeRequest extends JsonObjectRequest {
    final ItemLikeListener listener;

    ItemLikeRequest(ItemLikeListener listener, String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(url, responseListener, errorListener);
        this.listener = listener;
    }

	@Override
	protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        // Long ids go out as decimal text, so an accountId of 42 is sent as "42".
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(listener.item.id));
        return params;
	}
}
