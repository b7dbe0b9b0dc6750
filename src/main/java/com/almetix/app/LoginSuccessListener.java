/*
 * Handles a sign-in reply. While the fragment is attached, it passes the JSON to
 * App.applyAccountJson and, if that succeeds, acts on App.accountState; otherwise it shows a
 * sign-in error toast. In every case it then clears isSigningIn and hides the progress dialog.
 */
package com.almetix.app;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.almetix.app.app.App;

import org.json.JSONObject;

final class LoginSuccessListener implements Response.Listener<JSONObject> {
    final LoginFragment fragment;

    LoginSuccessListener(LoginFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onResponse(JSONObject response) {

        // Once the user has left, the fragment is detached: nothing is applied, shown or opened.
        if (fragment.isAdded() && App.getInstance().applyAccountJson(
                response)) {
            Intent main;
            // State 2 logs the account out and shows msg_account_blocked. State 0 and every other
            // value refresh the account and open MainActivity as a new task with the back stack
            // cleared, so Back does not return to sign-in.
            switch (App.getInstance().accountState) {
                case 0:
                    App.getInstance().refreshAccount();

                    // Open the main screen.
                    main = new Intent(fragment.getActivity(), MainActivity.class);
                    // Start a new task, clearing the back stack
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    fragment.startActivity(main);
                    break;
                case 2:
                    App.getInstance().logoutAccount();

                    Toast.makeText(fragment.getActivity(),
                            fragment.getText(R.string.msg_account_blocked),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    App.getInstance().refreshAccount();

                    // Open the main screen.
                    main = new Intent(fragment.getActivity(), MainActivity.class);
                    // Start a new task, clearing the back stack
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    fragment.startActivity(main);
                    break;
            }
        } else if (fragment.isAdded()) {
            // applyAccountJson returned false while the fragment was attached.
            Toast.makeText(fragment.getActivity(),
                    fragment.getString(R.string.error_signin),
                    Toast.LENGTH_SHORT).show();
        }

        // Runs even when the fragment is detached, so the retained fragment does not show the
        // dialog again on its next view.
        fragment.isSigningIn = false;

        fragment.hideProgress();

    }
}
