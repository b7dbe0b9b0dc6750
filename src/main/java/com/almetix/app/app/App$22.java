package com.almetix.app.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Request failures are ignored, so the cached balance simply stays as it was.
 */
public final class App$22 implements Response.ErrorListener
{
    final App app;

    public App$22(App app1)
    {
        super();
        app = app1;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror)
    {
    }
}
