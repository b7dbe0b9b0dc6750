package com.almetix.app.chat;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an article category.
 *
 */
public final class Category {
	public int id;
	public String name;
	public ArrayList<Post> articles;

	public Category(JSONObject data) {
		try {
			// A failure before the list is created leaves articles null; a failure after it leaves
			// the list empty or partly filled.
			this.id = data.getInt("id");
			this.name = data.getString("name");

			// Unpack and translate articles
			this.articles = new ArrayList<Post>();
			parseArticles(data.getJSONArray("articles"));
		} catch (Throwable ex) {

		} finally {
			// Display out the key/value pairs
			Log.d("Chat", data.toString());
		}
	}

	/**
	 * A non-object element throws ClassCastException, which this catch does not stop; the
	 * constructor's Throwable catch then keeps the articles already added.
	 */
	private void parseArticles(JSONArray articlesArray) {
		try {
			// Loop through the tuples
			if (articlesArray.length() > 0) {
				for (int i = 0; articlesArray.length() > i; i++) {
					// Get the current JSON Object at index "i"
					JSONObject articleData = (JSONObject) articlesArray.get(i);

					// Create the new article entity
					Post newArticle = new Post(articleData);

					// Attach record to the article list
					this.articles.add(newArticle);
				}
			}
		} catch (JSONException ex) {
			// Do nothing
		}
	}
}
