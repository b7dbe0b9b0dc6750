/*
 * Shows a long toast with the data-loading error text, using the owning adapter's activity, when a
 * like request from ProfileLikeButtonListener fails.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class ProfileLikeButtonErrorListener implements Response.ErrorListener {

    final ProfileLikeButtonListener owner;

    ProfileLikeButtonErrorListener(ProfileLikeButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
