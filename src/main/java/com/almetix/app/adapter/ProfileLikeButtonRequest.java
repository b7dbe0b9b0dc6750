/*
 * Builds the POST parameters of the like request that ProfileLikeButtonListener queues: API
 * version, account id, access token and the tapped item's id.
 */
package com.almetix.app.adapter;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ProfileLikeButtonRequest extends JsonObjectRequest {

    final ProfileLikeButtonListener owner;

    ProfileLikeButtonRequest(ProfileLikeButtonListener owner, String url, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        this.owner = owner;
    }

    // POST parameters of the like request
    @Override
    protected Map<String, String> getParams() {
        // The account fields come from the App singleton and itemId from the owner's FeedItem,
        // read when this method runs; the ids are sent as decimal strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        params.put("itemId", Long.toString(owner.item.id));
        return params;
    }

}
