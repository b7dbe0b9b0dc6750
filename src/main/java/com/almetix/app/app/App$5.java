package com.almetix.app.app;

import com.android.volley.Response;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the push registration id that is stored when the parameters are built, along with the
 * session credentials.
 */
public final class App$5 extends JsonObjectRequest
{
    final App app;

    public App$5(App app1, final String s, final Response.Listener responseListener, final Response.ErrorListener errorListener)
    {
        super(s, responseListener, errorListener);
        app = app1;
    }

    @Override
    protected Map<String, String> getParams()
    {
        Map<String, String> map = new HashMap<>();
        map.put("apiVersion", App.getInstance().apiVersion);
        map.put("clientId", "YOUR_CLIENT_ID");
        map.put("accountId", Long.toString(App.getInstance().accountId));
        map.put("accessToken", App.getInstance().accessToken);
        // getGcmRegId never returns null, so the parameter map never holds a null value.
        map.put("gcm_regId", App.getInstance().getGcmRegId());

        return map;
    }
}
