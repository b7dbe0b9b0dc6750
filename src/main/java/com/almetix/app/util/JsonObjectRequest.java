/*
 * Volley POST request whose response body is parsed into a JSONObject and handed to a listener;
 * decoding and JSON failures become ParseError, so Volley reports them to the error listener
 * instead.
 */
package com.almetix.app.util;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public JsonObjectRequest(String url, Response.Listener<JSONObject> responseListener,
                             Response.ErrorListener errorListener) {
        // The method is always POST; the form body comes from getParams, which returns the params
        // field, left null here.
        super(Method.POST, url, errorListener);
        this.listener = responseListener;
        this.params=null;
    }

    @Override
    protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset is taken from the response's Content-Type header, and the cache entry is
            // built from the same headers.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A body that is not a JSON object, such as a top-level array, ends here.
            return Response.error(new ParseError(je));
        }
    }

    // Delivers the parsed response to the listener
    @Override
    protected final void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams(){
        return params;
    }
}
