/*
 * Signs a user in through the Facebook SDK, then through the app server. A tap on the Facebook
 * button starts the SDK login. Its success callback stores the Facebook user id in facebookId and
 * calls signInByFacebook. That method posts the id to the server. Depending on the reply, it opens
 * SocialSignUpActivity with the SDK's current profile, logs out a blocked account, or starts
 * MainActivity as a fresh task. facebookId is the only state the callback and the request share,
 * so it must be set before the request parameters are built.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.app.App;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.JsonObjectRequest;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in screen: LoginFragment (username and password) and "Continue with Facebook". A Facebook
 * id the server knows signs in; any other opens the sign-up screen with the Facebook profile.
 */
public class SocialMediaLoginActivity extends BaseLoadingActivity {

    /**
     * Facebook user id from the last successful SDK login. It is read in getParams when Volley
     * sends the request, so the request carries whatever value it holds at that moment.
     */
    String facebookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_media_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adds the fragment on first creation only. After a configuration change, the fragment
        // manager restores the existing LoginFragment, and adding it again would stack a second
        // one in container_body.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_body, new LoginFragment()).commit();
        }

        // Registered on the SDK's shared LoginManager instance. A cancelled login does nothing and
        // leaves this screen as it was.
        LoginManager.getInstance().registerCallback(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                facebookId = result.getAccessToken().getUserId();
                signInByFacebook();
            }

            @Override
            public void onCancel() {
            }
        });

        findViewById(R.id.facebookLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only for read permissions on the public profile and email. The outcome
                // arrives in the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(SocialMediaLoginActivity.this,
                        Arrays.asList("public_profile", "email"));
            }
        });
    }

    void signInByFacebook() {
        // The progress indicator shown here is hidden again in both the success listener and the
        // error listener.
        showProgress();
        App.getInstance().addToRequestQueue(new JsonObjectRequest(signInByFacebookUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgress();
                // applyAccountJson decides the branch. False leads to sign-up. True leads to the
                // accountState check, which is read after the reply has been applied.
                if (!App.getInstance().applyAccountJson(response)) {
                    // No account has this Facebook id yet: sign up with the Facebook profile.
                    Profile profile = Profile.getCurrentProfile();
                    Intent signUp = new Intent(SocialMediaLoginActivity.this, SocialSignUpActivity.class);
                    signUp.putExtra("facebookId", facebookId);
                    signUp.putExtra("facebookName", profile.getName());
                    signUp.putExtra("facebookFirstName", profile.getFirstName());
                    signUp.putExtra("facebookEmail", profile.getEmail());
                    // Requests a 200 by 200 pixel picture URI and passes it on as a string extra.
                    signUp.putExtra("photoUrl", profile.getProfilePictureUri(200, 200).toString());
                    signUp.putExtra("fromLoginActivity", true);
                    startActivity(signUp);
                } else if (App.getInstance().accountState == 2) {
                    App.getInstance().logoutAccount();
                    Toast.makeText(SocialMediaLoginActivity.this, R.string.msg_account_blocked, Toast.LENGTH_SHORT).show();
                } else {
                    App.getInstance().refreshAccount();
                    Intent main = new Intent(SocialMediaLoginActivity.this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops this screen and every activity under
                    // it, so Back from MainActivity does not return to sign-in.
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(main);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                // On a network or server failure the user stays here with a long toast. facebookId
                // is kept, and the next successful SDK login overwrites it and sends a fresh
                // request.
                Toast.makeText(SocialMediaLoginActivity.this, R.string.error_data_loading, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("facebookId", facebookId);
                return params;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes this screen the same way Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
