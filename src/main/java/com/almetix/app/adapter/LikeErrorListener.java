package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Network or server failure for a like from the icon; shows a long toast and leaves the item
 * unchanged.
 */
final class LikeErrorListener implements p.a_2 {

    final LikeListener owner;

    LikeErrorListener(LikeListener owner) {
        this.owner = owner;
    }

    @Override
    public void a(u error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
