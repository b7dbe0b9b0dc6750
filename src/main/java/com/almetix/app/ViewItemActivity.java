/*
 * Shows one feed item with its comments and lets a signed-in user add comments. Both requests go
 * through one method, send. onCreate binds the views and calls send(null) to load the item; the
 * send button calls send with the trimmed text. Both replies append to the comments list, which
 * CommentsAdapter reads directly, and then notify the adapter. likesCount is kept from the load
 * reply so the counts label can be rebuilt after each new comment.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.app.App;
import com.almetix.app.chat.Comment;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed item, extra "itemId": its author, text and counts, its comments and a box to add one.
 */
public class ViewItemActivity extends BaseLoadingActivity {

    long itemId;
    /**
     * Likes count from the load reply. It is reused when a new comment changes only the comment
     * count.
     */
    int likesCount;
    /**
     * Backing list for CommentsAdapter. Only the request listeners append to it, and each append
     * is followed by notifyDataSetChanged.
     */
    ArrayList<Comment> comments = new ArrayList<Comment>();
    CommentsAdapter adapter = new CommentsAdapter();
    TextView itemAuthor;
    TextView itemPost;
    TextView itemCounts;
    EditText commentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        itemId = getIntent().getLongExtra("itemId", 0);
        itemAuthor = (TextView) findViewById(R.id.itemAuthor);
        itemPost = (TextView) findViewById(R.id.itemPost);
        itemCounts = (TextView) findViewById(R.id.itemLikesCount);
        commentText = (EditText) findViewById(R.id.commentText);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        findViewById(R.id.sendComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accountId 0 means no session, so a login prompt appears instead of sending. Text
                // made only of spaces is ignored without any message.
                if (App.getInstance().accountId == 0) {
                    Alerts.showLoginAlert(ViewItemActivity.this, getString(R.string.login_alert_comment));
                } else if (commentText.getText().toString().trim().length() > 0) {
                    send(commentText.getText().toString().trim());
                }
            }
        });
        // Loads the item right away. Comments from this reply are appended to whatever the list
        // already holds.
        send(null);
    }

    /**
     * With no text, loads the item and its comments (itemUrl); with text, adds a comment
     * (newCommentsUrl) and shows the one the server answers with.
     */
    void send(final String text) {
        // The text argument chooses both the endpoint and how the reply is read. It is final so
        // the anonymous listeners and getParams can capture it.
        JsonObjectRequest request = new JsonObjectRequest(text == null ? itemUrl : newCommentsUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An error reply leaves the list untouched and replaces the post text with the
                    // loading error message. A JSONException on a missing field is caught below
                    // and also leaves the list unchanged.
                    if (response.getBoolean("error")) {
                        itemPost.setText(R.string.error_data_loading);
                        return;
                    }
                    if (text == null) {
                        FeedItem item = new FeedItem(response.getJSONObject("item"));
                        itemAuthor.setText(item.authorName);
                        itemPost.setText(item.post);
                        likesCount = item.likesCount;
                        // These counts come from the server's item, for example 3 likes and 10
                        // comments, not from the size of the comments array.
                        itemCounts.setText(getString(R.string.label_item_counts, item.likesCount, item.commentsCount));
                        JSONArray array = response.getJSONArray("comments");
                        for (int i = 0; i < array.length(); i++) {
                            comments.add(new Comment(array.getJSONObject(i)));
                        }
                    } else {
                        comments.add(new Comment(response.getJSONObject("comment")));
                        // The box is cleared only after the server returns the new comment, so a
                        // failed send keeps the typed text.
                        commentText.setText("");
                        // After a new comment, the comment count shown is the local list size.
                        // With 10 loaded comments, one more shows 11, whatever count the server
                        // item reported earlier.
                        itemCounts.setText(getString(R.string.label_item_counts, likesCount, comments.size()));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                itemPost.setText(R.string.error_data_loading);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("itemId", Long.toString(itemId));
                // commentText is sent only for a new comment. The load request carries just the
                // session values and the item id.
                if (text != null) params.put("commentText", text);
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * One row per comment: its author and text.
     */
    final class CommentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so an id refers to a place in the list rather
            // than to a particular comment.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Only new rows are inflated, from the
            // platform's two-line list layout.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Comment comment = comments.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(comment.fromUserFullname);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(comment.text);
            return convertView;
        }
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
