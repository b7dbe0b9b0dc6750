package com.almetix.app.app;

import com.android.volley.Response;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends the stored credentials plus a funds amount; the amount is fixed when the
 * request is built.
 */
public final class App$2 extends JsonObjectRequest
{
    final App app;
    final int funds;

    /**
     * i is the funds value placed in the request parameters.
     */
    public App$2(App app1, final String s, final Response.Listener responseListener, final Response.ErrorListener errorListener, int i)
    {
        super(s, responseListener, errorListener);
        app = app1;
        funds = i;
    }

    /**
     * The credentials are read from the singleton when the parameters are built, not when this
     * object is constructed.
     */
    @Override
    protected Map<String, String> getParams()
    {
        Map<String, String> map = new HashMap<>();
        map.put("apiVersion", App.getInstance().apiVersion);
        map.put("clientId", "YOUR_CLIENT_ID");
        map.put("accountId", Long.toString(App.getInstance().accountId));
        map.put("accessToken", App.getInstance().accessToken);
        map.put("funds", Integer.toString(funds));

        return map;
    }
}
