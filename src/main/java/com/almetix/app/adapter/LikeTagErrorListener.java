package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Error path for a like from the label; only shows a long toast with no retry.
 */
final class LikeTagErrorListener implements p.a_2 {

    final LikeTagListener owner;

    LikeTagErrorListener(LikeTagListener owner) {
        this.owner = owner;
    }

    @Override
    public void a(u error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
