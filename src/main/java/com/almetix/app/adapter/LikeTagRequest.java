/*
 * Builds the POST parameters of the like request queued by LikeTagListener: API version, account
 * id, access token and the id of the item bound to the tapped label.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LikeTagRequest extends JsonObjectRequest {

    final LikeTagListener owner;

    LikeTagRequest(LikeTagListener owner, String url, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        this.owner = owner;
    }

    // POST parameters of the like request
    @Override
    protected Map<String, String> getParams() {
        // Each value is taken from App and the owner's item when this method runs, so a changed
        // token or account is picked up.
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(owner.item.id));
        return params;
    }

}
