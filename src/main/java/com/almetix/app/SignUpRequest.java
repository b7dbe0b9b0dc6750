/*
 * Builds the form parameters of the sign-up request from the fields SocialSignUpFragment has
 * filled in. It reads them each time getParams is called, not when the request is built. The
 * response and error listeners passed in go straight to the JsonObjectRequest superclass.
 */
package com.almetix.app;

import android.util.Log;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

// NETWORK REQUEST CLASS:=
final class SignUpRequest extends JsonObjectRequest {
	final SocialSignUpFragment fragment;

	SignUpRequest(SocialSignUpFragment ref, String url,
			Response.Listener responseListener, Response.ErrorListener errorListener) {
		super(url, responseListener, errorListener);
		fragment = ref;
	}

	@Override
	protected final Map<String, String> getParams() {
		Log.i("TAG", "language: " + fragment.language);
		Log.i("TAG", "clientId: 5220814");

		Map<String, String> params = new HashMap<String, String>();
		params.put("apiVersion", App.getInstance().apiVersion);
		params.put("username", fragment.username);
		params.put("fullname", fragment.fullName);
		params.put("password", fragment.password);
		// email is added only when it is set, and googleAcctId and googlePhotoUrl only when
		// non-empty. facebookId is always sent, as an empty string when onCreate found no such
		// account.
		if (fragment.email != null) {
			params.put("email", fragment.email);
		}
		params.put("language", fragment.language);
		params.put("facebookId", fragment.facebookId);
		if ((fragment.googleAcctId != null) && (!fragment.googleAcctId.equals(""))) {
			params.put("googleAcctId", fragment.googleAcctId);
		}
		if ((fragment.googlePhotoUrl != null) && (!fragment.googlePhotoUrl.equals(""))) {
			params.put("googlePhotoUrl", fragment.googlePhotoUrl);
		}
		params.put("clientId", "5220814");
		params.put("gcm_regId", App.getInstance().getGcmRegId());
		params.put("phone", fragment.phone);
		// Months are the picker's zero-based values, so a due date of 3 March 2024 goes out as
		// dueYear 2024, dueMonth 2, dueDay 3. Once one date has been picked, the other date's
		// three fields are zero.
		params.put("dueYear", Integer.toString(fragment.dueYear));
		params.put("dueMonth", Integer.toString(fragment.dueMonth));
		params.put("dueDay", Integer.toString(fragment.dueDay));
		params.put("childYear", Integer.toString(fragment.childYear));
		params.put("childMonth", Integer.toString(fragment.childMonth));
		params.put("childDay", Integer.toString(fragment.childDay));
		return params;
	}

}
