/*
 * Runs item actions for a screen: share builds a plain-text send intent and shows it in the system
 * chooser, while deletePost, deleteQuestion and report each post one request through the app's
 * Volley queue to a URL from ApiUrls. Every request carries the account's apiVersion, accountId
 * and accessToken along with the item id, and only report adds a reason. The response and error
 * callbacks have empty bodies, so callers get no result back.
 */
package com.almetix.app.util;

import android.content.Context;
import android.content.Intent;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Item actions that leave the list: share it through the system chooser, remove it, report it.
 */
public final class ShareHelper implements ApiUrls {
    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void share(FeedItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Example: post "Hi" and an empty url give the text "Hi " with a trailing space.
        intent.putExtra(Intent.EXTRA_TEXT, item.post + " " + item.getUrl());
        context.startActivity(Intent.createChooser(intent, null));
    }

    public void shareItem(FeedItem item) {
        share(item);
    }

    public void deletePost(long itemId) {
        send(removeItemsUrl, itemId, null);
    }

    public void deleteQuestion(long itemId) {
        send(removeQuestionItemsUrl, itemId, null);
    }

    public void report(long itemId, int reason) {
        send(reportItemsUrl, itemId, reason);
    }

    private void send(String url, final long itemId, final Integer reason) {
        App.getInstance().addToRequestQueue(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("itemId", Long.toString(itemId));
                // reason is boxed so that null can mean no reason; deletePost and deleteQuestion
                // pass null.
                if (reason != null) {
                    params.put("reason", Integer.toString(reason));
                }
                return params;
            }
        });
    }
}
