package com.almetix.app;

import android.widget.Toast;

/**
 * Handles a sign-in network failure. It shows a toast and clears the signing-in state so the user
 * can try again.
 */
final class LoginErrorListener implements com.a.a.p.a_2 {
    final LoginFragment fragment;

    //Constructor
    LoginErrorListener(LoginFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void a(com.a.a.u error) {
        error.printStackTrace();
        Toast.makeText(fragment.getActivity(), fragment.getText(R.string.error_data_loading),
                Toast.LENGTH_LONG).show();

        fragment.isSigningIn = false;

        fragment.hideProgress();
    }
}
