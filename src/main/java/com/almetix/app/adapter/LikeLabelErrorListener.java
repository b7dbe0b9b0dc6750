package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Shows a generic error toast. Nothing on the item changes.
 */
final class LikeLabelErrorListener implements p.a_2 {
    final LikeLabelListener listener;

    LikeLabelErrorListener(LikeLabelListener paramLikeLabelListener) {
        this.listener = paramLikeLabelListener;
    }

    @Override
    public void a(u paramVolleyError) {
        Toast.makeText(this.listener.adapter.activity.getApplicationContext(),
        		listener.adapter.activity.getString(R.string.error_data_loading),
                Toast.LENGTH_LONG).show();
    }
}
