package com.almetix.app.app;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.R;

/**
 * Shows the same generic network error message as a failed account parse.
 */
public final class App$4 implements Response.ErrorListener
{
    final App app;

    public App$4(App app1)
    {
        super();
        app = app1;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror)
    {
        Toast.makeText(app.getApplicationContext(), app.getString(R.string.msg_network_error), 0).show();
    }
}
