package com.almetix.app;

// Syncs the drawer toggle's indicator with the drawer's current open state.
final class DrawerSyncTask implements Runnable {
    DrawerSyncTask(FragmentDrawer drawer) {
        this.drawer = drawer;
    }
    final FragmentDrawer drawer;

    @Override
    public final void run() {
        drawer.drawerToggle.syncState();
    }
}
