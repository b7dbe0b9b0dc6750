/*
 * Shows a long toast with the data-loading error text when a like request from LikeTagListener
 * fails; the item is not changed.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class LikeTagErrorListener implements Response.ErrorListener {

    final LikeTagListener owner;

    LikeTagErrorListener(LikeTagListener owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
