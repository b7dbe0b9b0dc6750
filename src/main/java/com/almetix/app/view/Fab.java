package com.almetix.app.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * The floating button that MaterialSheetFab morphs into its sheet: show and hide come from
 * FloatingActionButton.
 */
public class Fab extends FloatingActionButton implements AnimatedFab {

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show(float translationX, float translationY) {
        // The sheet's translation is not used: the button shows in place with
        // FloatingActionButton's own animation.
        show();
    }
}
