package com.almetix.app.app;

import android.widget.Toast;

import com.android.volley.Response;
import com.almetix.app.R;

import org.json.JSONObject;

/**
 * Applies an account response. Any failure that applyAccountJson reports is shown as a generic
 * network error.
 */
public final class App$3 implements Response.Listener
{
    final App app;

    public App$3(App app1)
    {
        super();
        app = app1;
    }

    @Override
    public void onResponse(Object obj)
    {
        JSONObject jsonobject = (JSONObject)obj;
        if(!App.getInstance().applyAccountJson(jsonobject))
        {
            // The 0 duration equals Toast.LENGTH_SHORT.
            Toast.makeText(app.getApplicationContext(), app.getString(R.string.msg_network_error), 0).show();
        }
    }
}
