package com.almetix.app.adapter;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the server's like state to the item. The data set is refreshed in finally, so it runs
 * even when parsing fails.
 */
final class ItemLikeResponseListener implements Response.Listener<JSONObject> {
    final ItemLikeListener listener;

    ItemLikeResponseListener(ItemLikeListener itemlikelistener) {
        listener = itemlikelistener;
    }

	@Override
	public final void onResponse(JSONObject obj) {
    	JSONObject jsonobject = (JSONObject) obj;
        try {
        	boolean flag = jsonobject.getBoolean("error");
            // Counts change only when the response reports no error; on error the item keeps its
            // old values.
            if (!flag) {
                listener.item.likesCount =jsonobject.getInt("likesCount");
                listener.item.myLike =jsonobject.getBoolean("myLike");
            }
        } catch (JSONException e) {
			e.printStackTrace();
        } finally {
			listener.adapter.notifyDataSetChanged();
        }

	}
}
