/*
 * Handles a failed like request sent from a row's like label by showing a long error toast; the
 * FeedItem and the list stay as they were.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class LikeLabelErrorListener implements Response.ErrorListener {
    final LikeLabelListener listener;

    LikeLabelErrorListener(LikeLabelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The application context comes through the listener's adapter, and the VolleyError itself
        // is ignored.
        Toast.makeText(this.listener.adapter.activity.getApplicationContext(),
        		listener.adapter.activity.getString(R.string.error_data_loading),
                Toast.LENGTH_LONG).show();
    }
}
