/*
 * Shows the navigation drawer's item list and reports taps to the hosting activity. onCreate loads
 * the titles and icons from resources, and onCreateView builds a RecyclerView around them.
 * RecyclerTouchListener turns a single tap on a row into its adapter position. The tap callback
 * then forwards that position to the listener and closes the drawer. setUp must run before any
 * tap, because the callback uses itemListener, drawerLayout and drawerContainer, which are
 * assigned only there. FragmentDrawerToggle reads adapter and DrawerSyncTask reads drawerToggle,
 * so both fields are package-visible.
 */
package com.almetix.app;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.almetix.app.adapter.NavigationDrawerAdapter;

public class FragmentDrawer extends Fragment {
    private static String TAG = "FragmentDrawer";

    private static String[] itemTitles;
    public TypedArray navIcons;

    private RecyclerView drawerList;
    NavigationDrawerAdapter adapter;

    View drawerContainer;
    DrawerLayout drawerLayout;

    android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    String[] navTitles;
    DrawerItemListener itemListener;

    public FragmentDrawer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles and icons come from two parallel resource arrays, and the adapter pairs them by
        // index.
        navTitles = getActivity().getResources().getStringArray(R.array.navDrawerItems);
        // The TypedArray stays open for the fragment's whole life because the adapter reads icons
        // from it while binding rows.
        navIcons = getActivity().getResources().obtainTypedArray(R.array.navDrawerIcons);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the array obtained in onCreate; nothing may read navIcons after this point.
        navIcons.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating view layout
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerList = (RecyclerView) layout.findViewById(R.id.drawerList);

        adapter = new NavigationDrawerAdapter(navTitles, navIcons, getActivity());
        drawerList.setAdapter(adapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A tap flows from the gesture detector to this callback, then to the host's
        // DrawerItemListener, and finally closes the drawer.
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new ClickListener() {
            @Override
            public final void onItemClick(int position) {
                itemListener.onItemSelected(position);
                // Closes the view found by id in setUp, which is the fragment's own container
                // inside the drawer layout.
                drawerLayout.closeDrawer(drawerContainer);
            }

        }));
        return layout;
    }

    /**
     * Wires the drawer to the activity: the fragment's own container, the drawer layout, the
     * toolbar's toggle and the listener that gets the tapped position.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, DrawerItemListener listener) {
        // fragmentId is resolved in the activity's layout, so the fragment must already be placed
        // there when this runs.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        itemListener = listener;
        // The same toolbar is passed twice: once as the toggle's toolbar and once as the title bar
        // that fades while the drawer slides.
        drawerToggle = new FragmentDrawerToggle(this, getActivity(), drawerLayout, toolbar, toolbar);
        // Routes open, close and slide events to the toggle, which passes them on to its own
        // overrides.
        drawerLayout.setDrawerListener(drawerToggle);
        // Posting defers syncState until after the current UI-thread message, so the indicator
        // matches the drawer's state once the layout has settled.
        drawerLayout.post(new DrawerSyncTask(this));
    }

    /**
     * Feeds the list's touch events to a GestureDetector and calls clickListener with the position
     * of the row under a completed single tap.
     */
    static final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;

        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {

            clickListener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true on the up
                    // event of a tap, which is the signal that onInterceptTouchEvent checks.
                    return true;
                }

                @Override
                public final void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if ((child != null) && (listener != null)) {
                        recyclerView.getChildAdapterPosition(child);
                    }
                }
            });
        }

        @Override
        public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of short-circuiting, the detector only sees events that land on a row while
            // a listener is set.
            if ((child != null) && (clickListener != null) && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(rv.getChildAdapterPosition(child));
            }
            // Never intercepting leaves scrolling and the row views' own touch handling untouched.
            return false;
        }

        @Override
        public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    //Interface to detect clicks on RecyclerView item
    public interface ClickListener {
        void onItemClick(int position);
    }


    /**
     * Implemented by the host; it receives the adapter position of the tapped row.
     */
    public interface DrawerItemListener {
        void onItemSelected(int position);
    }
}
