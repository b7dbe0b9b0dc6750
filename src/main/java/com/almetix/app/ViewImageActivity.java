/*
 * Loads one photo item from the server once, in onCreate, and fills the author label, the likes
 * count and the image from the reply. itemId comes from the intent and is shared by the request
 * parameters and the likes-count click handler, which opens LikersActivity for the same item.
 * Every failure only replaces the author text with the loading error message; nothing is retried.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.app.App;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo item, extra "itemId": the photo, its author and its likes count, which opens the list
 * of those who liked it.
 */
public class ViewImageActivity extends BaseLoadingActivity {

    long itemId;
    TextView itemAuthor;
    TextView likesCount;
    ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to 0 when the extra is missing. Both the request and LikersActivity then
        // receive item id 0.
        itemId = getIntent().getLongExtra("itemId", 0);
        itemAuthor = (TextView) findViewById(R.id.itemAuthor);
        likesCount = (TextView) findViewById(R.id.itemLikesCount);
        image = (ImageView) findViewById(R.id.itemImg);
        likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewImageActivity.this, LikersActivity.class);
                intent.putExtra("itemId", itemId);
                startActivity(intent);
            }
        });

        // The request is queued right away with no progress indicator. Its listeners update the
        // views bound above.
        JsonObjectRequest request = new JsonObjectRequest(imagesUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with "error" true shows the error text in the author label and
                    // leaves the count and the image unset. A missing field throws a
                    // JSONException, which is caught and printed, leaving the views partly filled.
                    if (response.getBoolean("error")) {
                        itemAuthor.setText(R.string.error_data_loading);
                        return;
                    }
                    itemAuthor.setText(response.getString("fromUserFullname"));
                    // The server count is formatted into label_likes_count. For example, 5 fills
                    // that string's placeholder with 5.
                    likesCount.setText(getString(R.string.label_likes_count, response.getInt("likesCount")));
                    // Volley's ImageLoader shows img_loading until the bitmap arrives and
                    // img_loading_error if loading fails.
                    App.getInstance().getImageLoader().get(response.getString("imgUrl"),
                            ImageLoader.getImageListener(image, R.drawable.img_loading, R.drawable.img_loading_error));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                itemAuthor.setText(R.string.error_data_loading);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                // accountId is sent as text, so a signed-out 0 is sent as "0" together with the
                // stored access token.
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("itemId", Long.toString(itemId));
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
