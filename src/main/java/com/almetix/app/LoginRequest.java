/*
 * Sign-in request that adds a Basic Authorization header and sends the API version, the username,
 * the password and a client id. getParams reads username and password from the fragment when the
 * request body is built, so it sends whatever the click handler stored last.
 */
package com.almetix.app;

import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

final class LoginRequest extends JsonObjectRequest {
    final LoginFragment fragment;

    LoginRequest(LoginFragment fragment, String url, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(url, responseListener, errorListener);
        this.fragment = fragment;
    }

    /*Pass the basic auth credentials as request headers*/
    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        //TODO change AUTH_USERNAME and AUTH_PASSWORD to your credentials
        String credentials = "AUTH_USERNAME:AUTH_PASSWORD";
        // The fixed credentials string is Base64-encoded behind "Basic ".
        String auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        headers.put("Authorization", auth);
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        Log.i("TAG", "apiVersion: " + App.getInstance().apiVersion);
        Log.i("TAG", "username: " + fragment.username);
        Log.i("TAG", "clientId: YOUR_CLIENT_ID");

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("username", fragment.username);
        params.put("password", fragment.password);
        params.put("clientId", "YOUR_CLIENT_ID");
        return params;
    }
}
