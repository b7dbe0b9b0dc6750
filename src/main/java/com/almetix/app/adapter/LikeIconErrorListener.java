package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Shows a generic loading-error toast. The item and the list are left unchanged.
 */
final class LikeIconErrorListener implements p.a_2 {
    final LikeIconListener listener;

    LikeIconErrorListener(LikeIconListener paramLikeIconListener) {
        this.listener = paramLikeIconListener;
    }

    @Override
    public void a(u paramVolleyError) {
        Toast.makeText(this.listener.adapter.activity.getApplicationContext(),
        		listener.adapter.activity.getString(R.string.error_data_loading),
                Toast.LENGTH_LONG).show();
    }
}
