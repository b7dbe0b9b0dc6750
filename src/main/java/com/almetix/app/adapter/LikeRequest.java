/*
 * Builds the POST parameters of the like request queued by LikeListener: API version, account id,
 * access token and the id of the tapped item.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LikeRequest extends JsonObjectRequest {

    final LikeListener owner;

    LikeRequest(LikeListener owner, String url, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        this.owner = owner;
    }

    // POST parameters of the like request
    @Override
    protected Map<String, String> getParams() {
        // The values are read from App and the owner's item each time this method runs, not when
        // the request is constructed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(owner.item.id));
        return params;
    }

}
