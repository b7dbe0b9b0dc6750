/*
 * Handles a failed sign-in request: it shows a loading-error toast while the fragment is attached,
 * then clears isSigningIn and dismisses the progress dialog.
 */
package com.almetix.app;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class LoginErrorListener implements Response.ErrorListener {
    final LoginFragment fragment;

    //Constructor
    LoginErrorListener(LoginFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        if (fragment.isAdded()) {
            Toast.makeText(fragment.getActivity(), fragment.getText(R.string.error_data_loading),
                    Toast.LENGTH_LONG).show();
        }

        // Cleared so that a view recreated later does not show the dialog again.
        fragment.isSigningIn = false;

        fragment.hideProgress();
    }
}
