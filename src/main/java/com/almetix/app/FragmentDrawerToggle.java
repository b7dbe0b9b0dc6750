/*
 * Extends the support drawer toggle so that drawer events also update the fragment and the screen.
 * Opening clears the adapter's selection and redraws the list. Both opening and closing hide the
 * soft keyboard and rebuild the options menu. Sliding fades the title bar.
 */
package com.almetix.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class FragmentDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {

    final FragmentDrawer drawer;
    final Toolbar titleBar;

    FragmentDrawerToggle(FragmentDrawer drawer, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, Toolbar titleBar) {
        super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.drawer = drawer;
        this.titleBar = titleBar;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // The super calls keep the toggle's indicator animation in step with the drawer.
        super.onDrawerOpened(drawerView);
        drawer.adapter.selection.clear();
        drawer.adapter.notifyDataSetChanged();
        InputMethodManager inputMethodManager = (InputMethodManager) drawer.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's view for the window token, so the fragment's view must exist when
        // the drawer moves.
        inputMethodManager.hideSoftInputFromWindow(drawer.getView().getWindowToken(), 0);
        drawer.getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // Alpha falls linearly from 1.0 when closed to 0.5 when fully open; for example, an offset
        // of 0.5 gives 1.0 - 0.25 = 0.75.
        titleBar.setAlpha(1.0f - slideOffset / 2);
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        InputMethodManager inputMethodManager = (InputMethodManager) drawer.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(drawer.getView().getWindowToken(), 0);
        drawer.getActivity().invalidateOptionsMenu();
    }
}
