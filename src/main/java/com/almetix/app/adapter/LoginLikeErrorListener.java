package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Any failure of the label-triggered like request shows the generic data-loading toast. The item
 * is left unchanged.
 */
final class LoginLikeErrorListener implements p.a_2 {
    final LoginLikeListener listener;

    LoginLikeErrorListener(LoginLikeListener itemlikelistener) {
        listener = itemlikelistener;
    }

	@Override
	public final void a(u error) {
        Toast.makeText(listener.adapter.activity.getApplicationContext(), listener.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG).show();
	}
}
