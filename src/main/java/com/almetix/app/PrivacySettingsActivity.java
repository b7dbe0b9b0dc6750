/*
 * Shows PrivacySettingsFragment in the shared host layout, under its toolbar.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts PrivacySettingsFragment, a platform PreferenceFragment, so it goes through
 * getFragmentManager().
 */
public class PrivacySettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Adds the fragment only on first creation. After a recreation the platform manager
        // restores it, and adding it again would show a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container_body, new PrivacySettingsFragment()).commit();
        }
    }
}
