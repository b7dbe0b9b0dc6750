package com.almetix.app.adapter;

import com.a.a.p;
import com.almetix.app.app.App;
import com.almetix.app.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Like request from the label; the same four POST fields as the other like requests.
 */
final class LikeTagRequest extends CustomRequest {

    final LikeTagListener owner;

    LikeTagRequest(LikeTagListener owner, String url, final p.b_2 listener, p.a_2 errorListener) {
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
        // The item id is read at send time from the item this listener holds.
        params.put("itemId", Long.toString(owner.item.itemId));
        return params;
    }

}
