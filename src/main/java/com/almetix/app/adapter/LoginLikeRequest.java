/*
 * Volley request that posts a like for one feed item from the like label. getParams builds a new
 * map each time it is called, reading apiVersion, accountId and accessToken from App at that
 * moment and the item id through the owning LoginLikeListener.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LoginLikeRequest extends JsonObjectRequest {
    final LoginLikeListener listener;

    LoginLikeRequest(LoginLikeListener listener, String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(url, responseListener, errorListener);
        this.listener = listener;
    }

	@Override
	protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        // Long values are written as decimal text, e.g. accountId 42 becomes "42".
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(listener.item.id));
        return params;
	}
}
