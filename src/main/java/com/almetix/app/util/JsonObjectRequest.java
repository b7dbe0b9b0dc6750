package com.almetix.app.util;

import com.a.a.a.e;
import com.a.a.j;
import com.a.a.l;
import com.a.a.n;
import com.a.a.p;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends n {
    private p.b_2<JSONObject> listener;
    private Map<String, String> headers;

    public JsonObjectRequest(String url, p.b_2<JSONObject> responseListener,
                             p.a_2 errorListener) {
        super(1, url, errorListener);
        this.listener = responseListener;
        this.headers=null;
    }

    @Override
    protected final p<JSONObject> a(j response) {
        try {
            String jsonString = new String(response.b,
                    e.a(response.c));
            return p.a(new JSONObject(jsonString),
                    e.a(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new l(e));
        } catch (JSONException je) {
            return p.a(new l(je));
        }
    }

    // Delivers the parsed response to the listener
    @Override
    protected final void a(Object response) {
        JSONObject temp = (JSONObject) response;
        listener.a(temp);
    }

    @Override
    public Map<String, String> e(){
        return headers;
    }
}
