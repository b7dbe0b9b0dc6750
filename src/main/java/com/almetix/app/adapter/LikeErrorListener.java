/*
 * Shows a long toast with the data-loading error text when a like request from LikeListener fails;
 * the item and the list are left as they were.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class LikeErrorListener implements Response.ErrorListener {

    final LikeListener owner;

    LikeErrorListener(LikeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
