package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Like request from the button; its POST fields are the same as LikeRequest's.
 */
final class LikeButtonRequest extends CustomRequest {

    final LikeButtonListener owner;

    LikeButtonRequest(LikeButtonListener owner, String url, final p.b_2 listener, p.a_2 errorListener) {
        super(url, listener, errorListener);

        this.owner = owner;
    }

    // POST parameters of the like request
    @Override
    protected Map<String, String> e() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        // Uses this listener's item, so the request targets the row that was tapped.
        params.put("itemId", Long.toString(owner.item.itemId));
        return params;
    }

}
