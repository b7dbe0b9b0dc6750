/*
 * Signs a user in with a username or email and a password. The sign-in button checks the network
 * and validateInput, then queues a LoginRequest that reads this fragment's username and password
 * fields. LoginSuccessListener and LoginErrorListener handle the reply. isSigningIn is set while
 * the request runs and is cleared by both listeners; because the instance is retained, a new view
 * shows the progress dialog again while the flag is still set. Any current Facebook session is
 * logged out when the fragment is created.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.util.InputValidator;
import com.almetix.app.util.JsonObjectRequest;

public final class LoginFragment extends android.support.v4.app.Fragment implements ApiUrls {

    EditText usernameField;
    EditText passwordField;
    TextView forgotPasswordView;
    LinearLayout forgotPasswordContainer;
    Button signInButton;
    String username;
    String password;
    String placeholderText1 = "";
    String placeholderText2 = "";
    String placeholderText3 = "";
    String placeholderText4 = "";
    /**
     * True from the moment a request is queued until a listener clears it; onCreateView reads it
     * to bring back the progress dialog after recreation.
     */
    Boolean isSigningIn = false;
    /**
     * Rebuilt in every onCreateView for the current activity.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows the dialog only when it is not already showing, so repeated calls do nothing extra.
     */
    final void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Called by both listeners and by onDestroyView; it dismisses only a dialog that is showing.
     */
    protected final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);

        // Log out of Facebook if a Facebook session is still present
        if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
            com.facebook.login.LoginManager.getInstance().logOut();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // Made with each view, because the retained instance outlives the activity it was made in.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Not cancelable, so only hideProgress closes it while a request is in flight.
        progressDialog.setCancelable(false);

        // If onCreateView is called set Progress Dialog.
        if (isSigningIn) {
            showProgress();
        }

        usernameField = (EditText) v.findViewById(R.id.signinUsername);
        passwordField = (EditText) v.findViewById(R.id.signinPassword);

        forgotPasswordView = (TextView) v.findViewById(R.id.forgotPassword);

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PasswordRecoveryActivity.class);
                startActivity(intent);
            }
        });

        forgotPasswordContainer = (LinearLayout) v
                .findViewById(R.id.forgot_password_container);
        forgotPasswordContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PasswordRecoveryActivity.class);
                startActivity(intent);
            }
        });

        signInButton = (Button) v.findViewById(R.id.signinBtn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The username is trimmed and the password is taken as typed. LoginRequest reads
                // both fields when it builds its parameters.
                username = usernameField.getText().toString().trim();
                password = passwordField.getText().toString();

                if (App.getInstance().isNetworkAvailable()) {
                    // Nothing is sent when a field fails; that field then shows its own error.
                    if (validateInput()) {
                            isSigningIn = true;
                            showProgress();
                            // Request a response from the provided URL.
                            JsonObjectRequest signInReq = new LoginRequest(
                                    LoginFragment.this,
                                    signInUrl,
                                    new LoginSuccessListener(LoginFragment.this),
                                    new LoginErrorListener(LoginFragment.this)
                            );

                            // Adding request to request queue
                            App.getInstance().addToRequestQueue(
                                    signInReq);
                    }
                } else {
                    // Offline taps only show a short toast; no request is made.
                    Toast toast = Toast.makeText(getActivity(),
                            R.string.msg_network_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        return v;
    }

    /**
     * Checks the username first and looks at the password only when the username passes. The
     * username must be non-empty, at least 5 characters after trimming, and a valid username or
     * email. The password must be non-empty, at least 6 characters, and pass isValidPassword.
     * Example: "bob" fails with error_small_username, and the password field is left untouched.
     */
    private boolean validateInput() {
        // Store values at the time of the request.
        username = usernameField.getText().toString().trim();

        // Reset errors.
        usernameField.setError(null);

        InputValidator inputValidator = new InputValidator();

        Boolean usernameIsValid = false;
        // Check for a valid username or email address.
        if (username.length() == 0) {
            usernameField.setError(getString(R.string.error_field_empty));
        } else if (username.length() < 5) {
            usernameField.setError(getString(R.string.error_small_username));
        } else if (!inputValidator.isValidUsername(username)
                && !inputValidator.isValidEmail(username)) {
            usernameField.setError(getString(R.string.error_wrong_format));
        } else {
            usernameIsValid = true;
        }

        if (usernameIsValid) {
            // Store values at the time of the request.
            password = passwordField.getText().toString();

            // Reset errors.
            passwordField.setError(null);

            // Check for a valid password.
            Boolean passwordIsValid = false;
            // Check for a valid password, if the user entered one.
            if (password.length() == 0) {
                passwordField.setError(getString(R.string.error_field_empty));
            } else if (password.length() < 6) {
                passwordField.setError(getString(R.string.error_small_password));
            } else if (!inputValidator.isValidPassword(password)) {
                passwordField.setError(getString(R.string.error_wrong_format));
            } else {
                passwordIsValid = true;
            }

            return passwordIsValid;
        }

        // Reached only when the username failed, so this is false.
        return usernameIsValid;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the dialog before its window goes away with the view; the retained fragment
        // outlives each view.
        hideProgress();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
