/*
 * Password recovery screen. A tap on send checks the email format, shows the progress state, and
 * posts the address with the API version to recoveryUrl. An error reply marks the field. Success
 * shows the server's message and closes the screen. A network failure keeps the screen open with a
 * toast.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.app.App;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.InputValidator;
import com.almetix.app.util.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Forgot password: sends the account's email to recoveryUrl and shows the message the server
 * answers.
 */
public class PasswordRecoveryActivity extends BaseLoadingActivity {

    EditText emailField;
    /**
     * Kept in a field so that getParams, which runs later, sends the value that was checked at the
     * tap.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        emailField = (EditText) findViewById(R.id.email);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailField.getText().toString().trim();
                // A bad format is reported on the field, and no request is made.
                if (!InputValidator.isValidEmail(email)) {
                    emailField.setError(getString(R.string.error_wrong_format));
                    return;
                }
                showProgress();
                App.getInstance().addToRequestQueue(new JsonObjectRequest(recoveryUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject reply) {
                        // Progress is hidden on every outcome, both here and in the error
                        // listener.
                        hideProgress();
                        // A reply with no error key is treated like an unknown address.
                        if (reply.optBoolean("error", true)) {
                            emailField.setError(getString(R.string.error_email_unknown));
                        } else {
                            Toast.makeText(PasswordRecoveryActivity.this, reply.optString("message"), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        Toast.makeText(PasswordRecoveryActivity.this, R.string.error_data_loading, Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("apiVersion", App.getInstance().apiVersion);
                        // Only the API version and the address are sent, with no account id or
                        // access token.
                        params.put("email", email);
                        return params;
                    }
                });
            }
        });
    }
}
