/*
 * Sets the toolbar as the action bar and places the sign-up fragment in container_body on first
 * creation only, so a recreated activity keeps the restored fragment instead of adding a second.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts SocialSignUpFragment, which reads the Facebook or Google extras from this intent.
 */
public class SocialSignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_body, new SocialSignUpFragment()).commit();
        }
    }
}
