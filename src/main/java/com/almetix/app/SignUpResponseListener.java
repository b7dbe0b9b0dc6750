/*
 * Handles the sign-up reply for SocialSignUpFragment. When App accepts the account JSON, it
 * refreshes the account, records which social photo to use and starts MainActivity in a fresh
 * task. Otherwise it maps App's errorCode to a toast or logs the reply. Both outcomes end by
 * clearing loading and hiding the progress dialog.
 */
package com.almetix.app;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.almetix.app.app.App;

import org.json.JSONObject;

// RESPONSE LISTENER CLASS:-
final class SignUpResponseListener implements Response.Listener<JSONObject> {
	final SocialSignUpFragment fragment;

	SignUpResponseListener(SocialSignUpFragment ref) {
		fragment = ref;
	}

	@Override
	public final void onResponse(JSONObject jsonResponse) {
		// Once the user has left, the fragment is detached: nothing is applied, shown or opened.
		if (fragment.isAdded() && App.getInstance().applyAccountJson(jsonResponse)) {
			App.getInstance().refreshAccount();
			
			// Facebook's photo wins when present; otherwise the Google URL is stored even when
			// empty, and usesGooglePhoto is set.
			if (((fragment.photoUrl != null) && (!fragment.photoUrl.equals("")))) {
				App.getInstance().lowPhotoUrl = fragment.photoUrl;
				App.getInstance().usesFacebookPhoto = true;
			} else {
				App.getInstance().lowPhotoUrl = fragment.googlePhotoUrl;
				App.getInstance().usesGooglePhoto = true;
			}
			
			Intent intent = new Intent(fragment.getActivity(),
					MainActivity.class);
			// NEW_TASK together with CLEAR_TASK removes the sign-up screens from the back stack,
			// so Back does not return to this form.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			fragment.startActivity(intent);

		} else if (fragment.isAdded()) {
			// Only 300, 301 and 303 have messages, for a taken login, email and phone; any other
			// code is only logged, with no toast.
			switch (App.getInstance().errorCode) {
			case 300:
				Toast.makeText(fragment.getActivity(),
						fragment.getString(R.string.error_login_taken), Toast.LENGTH_LONG)
						.show();
				break;
			case 301:
				Toast.makeText(fragment.getActivity(),
						fragment.getString(R.string.error_email_taken),
						Toast.LENGTH_LONG).show();
				break;
			case 303:
				Toast.makeText(fragment.getActivity(),
						fragment.getString(R.string.error_phone_taken), Toast.LENGTH_LONG)
						.show();
				break;
			default:
				Log.e("Profile", "Could not parse malformed JSON: \""
						+ jsonResponse.toString() + "\"");
			}
		}
		fragment.loading = false;
		fragment.hideProgress();
	}
}
