/*
 * Hosts a LikersFragment under a toolbar whose Up arrow and Back both finish the activity. On a
 * fresh start it creates the fragment and sets the likers title. After recreation it fetches the
 * fragment saved under "currentFragment" and reads the "restore" flag. Either way the fragment is
 * placed with replace into container_body.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.almetix.app.loading.BaseLoadingActivity;

public class LikersActivity extends BaseLoadingActivity {

    Toolbar toolbar;
    Boolean isRestored = false;
    android.support.v4.app.Fragment currentFragment;

    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_likers);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-null bundle means recreation, so the restored fragment is reused instead of
        // creating a new one.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            isRestored = savedInstanceState.getBoolean("restore");
        } else {
            currentFragment = new LikersFragment();
            getSupportActionBar().setTitle(R.string.title_activity_likers);
            isRestored = false;

        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, currentFragment).commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);
        outState.putBoolean("restore", true);
        // Only an added fragment can be stored with putFragment, so a detached one is left out of
        // the saved state.
        if (currentFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "currentFragment", currentFragment);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
