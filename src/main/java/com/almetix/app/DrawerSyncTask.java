package com.almetix.app;

import android.util.Log;

// Syncs the drawer toggle's indicator with the drawer's current open state.
final class DrawerSyncTask implements Runnable {
    DrawerSyncTask(FragmentDrawer drawer) {
        this.drawer = drawer;
    }
    final FragmentDrawer drawer;

    @Override
    public final void run() {
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = drawer.drawerToggle;
        // Sets the indicator to 1.0 when the drawer reports open and 0.0 otherwise, so it matches
        // the current state.
        drawerToggle.a(drawerToggle.b.b() ? 1.0f : 0.0f);
        if (drawerToggle.d) {
            android.support.v7.graphics.drawable.DrawerArrowDrawable drawerArrowDrawable = drawerToggle.c;
            int contentDescRes = drawerToggle.b.b() ? drawerToggle.f : drawerToggle.e;
            // The warning is logged once; setting h stops it repeating on later syncs.
            if (!drawerToggle.h && !drawerToggle.a.c()) {
                Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                drawerToggle.h = true;
            }
            drawerToggle.a.a(drawerArrowDrawable, contentDescRes);
        }
    }
}
