package com.almetix.app.adapter;

import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
import com.almetix.app.R;

/**
 * Error path for a like from the button; only shows a toast, and the item and list are not
 * touched.
 */
final class LikeButtonErrorListener implements p.a_2 {

    final LikeButtonListener owner;

    LikeButtonErrorListener(LikeButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void a(u error) {
        Toast.makeText(owner.adapter.activity.getApplicationContext(),
                owner.adapter.activity.getString(R.string.error_data_loading), Toast.LENGTH_LONG)
                .show();
    }

}
