package com.almetix.app.app;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the cached balance only when the response reports no error and includes a balance.
 */
public final class App$21 implements Response.Listener
{
    final App app;

    public App$21(App app1)
    {
        super();
        app = app1;
    }

    @Override
    public void onResponse(Object obj)
    {
        JSONObject jsonobject = (JSONObject)obj;
        try
        {
            // A missing "error" key throws, so the balance is left unchanged.
            if(!jsonobject.getBoolean("error") && jsonobject.has("balance"))
            {
                App.getInstance().balance = jsonobject.getInt("balance");
            }
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
    }
}
