/*
 * Opens ContactUsFragment inside the shared host layout, under its toolbar.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts ContactUsFragment, which closes this screen once the ticket is sent.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Adds the fragment only on first creation. After a recreation the manager restores the
        // fragment, and adding it again would show a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_body, new ContactUsFragment()).commit();
        }
    }
}
