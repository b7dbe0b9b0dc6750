package com.almetix.app;

import android.util.Log;

import com.android.volley.Response;
import com.almetix.app.app.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the view-count reply by showing the server count and caching it.
 */
final class BlogViewActivity$3 implements Response.Listener<JSONObject> {

	BlogViewActivity$3(BlogViewActivity blogViewActivity) {
		this.activity = blogViewActivity;
	}

	@Override
	public final void onResponse(JSONObject obj) {
		JSONObject response = (JSONObject) obj;
		Log.d("message", response.toString());
		try {
			if (!response.getBoolean("error") && response.has("newCount")) {
				String newCount = response.getString("newCount");
				// Always adds the plural " Views", even when the new count is 1.
				activity.viewCountView.setText((new StringBuilder()).append(newCount).append(" Views").toString());
				// Caches one more than the server count. parseInt throws NumberFormatException on
				// non-numeric text, and the JSONException catch does not handle that.
				App.getInstance().preferences.edit().putInt(String.valueOf(activity.blog.id), 1 + Integer.parseInt(newCount)).apply();
			}
		}
		catch (JSONException jsonException)
		{
			jsonException.printStackTrace();
		} finally {
			Log.d("STREAM success", response.toString());
		}
	}

	final BlogViewActivity activity;
}
