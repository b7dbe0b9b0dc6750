/*
 * Volley error callback for a like request started by LoginLikeListener; any failure shows a long
 * toast with the error_data_loading string and leaves the item and list unchanged.
 */
package com.almetix.app.adapter;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

final class LoginLikeErrorListener implements Response.ErrorListener {
    final LoginLikeListener listener;

    LoginLikeErrorListener(LoginLikeListener listener) {
        this.listener = listener;
    }

	@Override
	public final void onErrorResponse(VolleyError error) {
        Toast.makeText(listener.adapter.activity.getApplicationContext(), listener.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG).show();
	}
}
