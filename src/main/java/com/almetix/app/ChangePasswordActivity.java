/*
 * Hosts a ChangePasswordFragment in container_body under a toolbar whose up button finishes the
 * activity. On first creation it adds a new fragment; after recreation it takes the instance the
 * fragment manager restored, found through the key written in onSaveInstanceState.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.almetix.app.loading.BaseLoadingActivity;

public class ChangePasswordActivity extends BaseLoadingActivity {

    Toolbar toolbar;
    android.support.v4.app.Fragment fragment;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_password);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (bundle != null) {
            // Gets back the fragment saved under "currentFragment" in onSaveInstanceState; the
            // fragment manager has already added it again.
            fragment = getSupportFragmentManager().getFragment(bundle, "currentFragment");
        } else {
            fragment = new ChangePasswordFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container_body, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // android.R.id.home is the id the toolbar's up arrow reports.
        if (menuitem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // putFragment works only for a fragment held by the manager, so one not yet added is
        // skipped and not saved.
        if (fragment.isAdded()) {
            getSupportFragmentManager().putFragment(bundle, "currentFragment", fragment);
        }
    }
}
