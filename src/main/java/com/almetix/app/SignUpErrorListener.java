/*
 * Handles a failed sign-up request from SocialSignUpFragment: it logs the error, shows a
 * loading-error toast while the fragment is still attached, and in every case clears loading and
 * hides the progress dialog.
 */
package com.almetix.app;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

// ERROR LISTENER CLASS:-
final class SignUpErrorListener implements Response.ErrorListener {
	final SocialSignUpFragment fragment;

	SignUpErrorListener(SocialSignUpFragment ref) {
		fragment = ref;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		Log.e(TAG, "Malformed JSON: \"" + error.toString() + "\"");
		Log.e(TAG, "Malformed JSON: \"" + error.getMessage() + "\"");
		if (fragment.isAdded()) {
			Toast.makeText(fragment.getActivity(),
					fragment.getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
		}
		fragment.loading = false;
		fragment.hideProgress();
	}
	
	final static String TAG = "Error";

}
