/*
 * Volley error callback for a like request started by ItemLikeListener; every failure, whatever
 * its cause, ends in a long toast with the error_data_loading string.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class ItemLikeErrorListener implements Response.ErrorListener {
    final ItemLikeListener listener;

    ItemLikeErrorListener(ItemLikeListener listener) {
        this.listener = listener;
    }

	@Override
	public final void onErrorResponse(VolleyError error) {
        // The error is not inspected, and neither the item nor the list is changed.
        Toast.makeText(listener.adapter.activity.getApplicationContext(), listener.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG).show();
	}
}
