/*
 * Handles a failed like request sent from a row's like button by showing a long error toast; the
 * FeedItem and the list are left unchanged.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class LikeButtonErrorListener implements Response.ErrorListener {
    final LikeButtonListener listener;

    LikeButtonErrorListener(LikeButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The application context is reached through the listener's adapter, and the error details
        // are not read.
        Toast.makeText(this.listener.adapter.activity.getApplicationContext(),
        		listener.adapter.activity.getString(R.string.error_data_loading),
                Toast.LENGTH_LONG).show();
    }
}
