/*
 * Hosts a LocationFragment without setting up a toolbar, and forwards activity results to it. A
 * fresh start creates the fragment. Recreation fetches the one saved under "currentFragment" and
 * reads "restore". The fragment is placed with add into container_body, not replace. Up and Back
 * both finish the activity.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.almetix.app.loading.BaseLoadingActivity;

public class LocationActivity extends BaseLoadingActivity {

    Boolean isRestored = false;
    android.support.v4.app.Fragment currentFragment;

    public void onBackPressed() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result straight to the hosted fragment as well, whatever the request code.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            isRestored = savedInstanceState.getBoolean("restore");
        } else {
            currentFragment = new LocationFragment();
            isRestored = false;

        }
        getSupportFragmentManager().beginTransaction().add(R.id.container_body, currentFragment).commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);
        outState.putBoolean("restore", true);
        // putFragment needs the fragment attached to this manager, hence the isAdded check.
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
