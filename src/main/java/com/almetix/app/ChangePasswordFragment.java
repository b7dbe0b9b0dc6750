/*
 * Lets the user change their password from an options-menu action: both fields are checked for
 * emptiness, a six-character minimum and InputValidator.isValidPassword, then a Volley request
 * carrying the account credentials and both passwords goes through App's request queue. The
 * fragment is retained, so the requestInFlight flag survives rotation and a new view shows the
 * progress dialog again while a request is pending. The response or error listener clears the flag
 * and hides the dialog; a success shows a toast and finishes the host activity.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.util.InputValidator;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordFragment extends Fragment implements ApiUrls {
    /**
     * True from the moment the request is queued until its response or error arrives.
     */
    Boolean requestInFlight = false;
    EditText currentPasswordField;
    EditText newPasswordField;
    /**
     * Copied from the fields when the action is picked; getParams reads these fields, so the
     * request carries the values of the latest attempt.
     */
    String currentPassword;
    String newPassword;
    /**
     * Rebuilt in each onCreateView; showProgress and hideProgress dereference it, so they may run
     * only after a view has been created.
     */
    private ProgressDialog progressDialog;

    /**
     * Show progress dialog
     */
    private void showProgress() {
        // The isShowing check lets callers invoke this whether or not the dialog is already up.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Hide progress dialog
     */
    protected final void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Needed for onOptionsItemSelected to receive the set-password action.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Made with each view, so the dialog belongs to the current activity after a rotation.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);

        // After a rotation the new activity's dialog is reshown if the earlier request has not
        // answered yet.
        if (requestInFlight)
            showProgress();

        currentPasswordField = (EditText) view.findViewById(R.id.currentPassword);

        newPasswordField = (EditText) view.findViewById(R.id.newPassword);

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Dismissed with the old view so the dialog does not stay tied to an activity that is
        // going away.
        hideProgress();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuitem) {
        // Only the set-password item is handled; other ids return false so the activity or other
        // fragments can handle them.
        switch (menuitem.getItemId()) {
            case R.id.action_set_password:
                Boolean validField;

                // Store values at the time of the attempt.
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();

                new InputValidator();

                // Checks run in order and the first match sets the error: "" gives the empty
                // error, "abc" the too-short error, and a six-character string then depends on
                // isValidPassword.
                if (currentPassword.length() == 0) {
                    currentPasswordField.setError(getString(R.string.error_field_empty));
                    validField = false;
                } else if (currentPassword.length() < 6) {
                    currentPasswordField.setError(getString(R.string.error_small_password));
                    validField = false;
                } else if (InputValidator.isValidPassword(currentPassword)) {
                    currentPasswordField.setError(null);
                    validField = true;
                } else {
                    currentPasswordField.setError(getString(R.string.error_wrong_format));
                    validField = false;
                }

                // The new password is checked only when the current one passed, so a failed
                // attempt marks just one field.
                if (validField) {
                    new InputValidator();

                    if (newPassword.length() == 0) {
                        newPasswordField.setError(getString(R.string.error_field_empty));
                        validField = false;
                    } else if (newPassword.length() < 6) {
                        newPasswordField.setError(getString(R.string.error_small_password));
                        validField = false;
                    } else if (InputValidator.isValidPassword(newPassword)) {
                        newPasswordField.setError(null);
                        validField = true;
                    } else {
                        newPasswordField.setError(getString(R.string.error_wrong_format));
                        validField = false;
                    }
                }

                if (validField) {
                    // Without a network the attempt ends with a toast and no request; the flag and
                    // dialog are left unchanged.
                    if (!App.getInstance().isNetworkAvailable()) {
                        Toast.makeText(getActivity(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    requestInFlight = true;

                    showProgress();

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(setPasswordUrl,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public final void onResponse(JSONObject jsonResponse) {

                                    try {
                                        // A response without an error key, or one that comes after
                                        // the user left, only hides the dialog.
                                        if (jsonResponse.has("error") && isAdded()) {
                                            if (!jsonResponse.getBoolean("error")) {
                                                Toast.makeText(getActivity(), getText(R.string.msg_password_changed), Toast.LENGTH_SHORT).show();
                                                // Closes the host activity after a successful
                                                // change.
                                                getActivity().finish();
                                            } else {
                                                Toast.makeText(getActivity(), getText(R.string.error_password), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Runs even when parsing throws, so the dialog never stays
                                        // up after a response.
                                        requestInFlight = false;
                                        hideProgress();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public final void onErrorResponse(VolleyError error) {
                            // A transport or server error shows no message; it only ends the
                            // in-flight state.
                            requestInFlight = false;
                            hideProgress();
                        }
                    }) {
                        @Override
                        protected final Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("apiVersion", App.getInstance().apiVersion);
                            params.put("accountId", Long.toString(App.getInstance().accountId));
                            params.put("accessToken", App.getInstance().accessToken);
                            params.put("currentPassword", currentPassword);
                            params.put("newPassword", newPassword);

                            return params;
                        }
                    };

                    // Volley delivers both listeners on the main thread, so they may touch the
                    // dialog and show toasts directly.
                    App.getInstance().addToRequestQueue(jsonObjectRequest);
                }
                break;
            default:
                return false;
        }

        // Marks the action as handled, including attempts that failed validation or found no
        // network.
        return true;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
