/*
 * Lists the posts for one hashtag in a ListView, fetching them page by page from hashtagsUrl
 * through the app's Volley request queue. loadPosts sends the cursor postId and the hashtag. Its
 * listeners fill or extend posts, store the server's next cursor, then call finishLoading, which
 * sets hasMore, refreshes the adapter and stops the spinner. A scroll listener calls loadPosts
 * again with loadingMore set once the last row shows, while swipe-to-refresh first resets the
 * cursor to 0. onActivityResult patches single posts changed in other screens, and a row's action
 * icon opens an owner or report dialog.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.app.adapter.StreamAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.ItemOptionsDialog;
import com.almetix.app.dialog.ReportOptionsDialog;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.ActionIconListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the posts for one hashtag and pages through them 20 at a time. The list, paging cursor,
 * hasMore and hashtag survive recreation through the saved state.
 */
public final class HashtagFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ApiUrls, ActionIconListener {
    /**
     * Paging cursor, sent as itemId. 0 asks for the first page, and each successful response
     * replaces it with the server's postId.
     */
    private int postId = 0;
    ArrayList<FeedItem> posts;
    /**
     * Number of posts in the last response; finishLoading reads it to decide hasMore.
     */
    private int count = 0;
    /**
     * True only while a next-page load started by scrolling is in flight. It stops the response
     * from clearing the list and keeps the scroll listener from sending a second request.
     */
    private Boolean loadingMore = false;
    /**
     * Whether the last page came back full, so another page may exist.
     */
    private Boolean hasMore = false;
    /**
     * Set from saved state so that a recreated view reuses the restored list instead of loading
     * again.
     */
    private Boolean restored = false;
    /**
     * Sent with every request. It starts from the activity intent and is then replaced by the
     * query the server echoes back.
     */
    private String hashtag = "";
    SwipeRefreshLayout refreshLayout;
    StreamAdapter adapter;
    ListView postList;
    TextView messageView;

    @Override
    public void onActionIconClick(int position) {
        // Posts whose author matches the signed-in account get the owner dialog, and all others
        // get the report dialog. Both dialogs receive the row position and are shown through the
        // activity's framework FragmentManager.
        if (posts.get(position).authorId == App.getInstance().accountId) {
            // Creating an instance of ItemOptionsDialog
            FragmentManager fm = getActivity().getFragmentManager();
            ItemOptionsDialog dialogFragment = new ItemOptionsDialog();
            // Passing position value to the ItemOptionsDialog fragment
            Bundle args = new Bundle();
            args.putInt("position", position);
            dialogFragment.setArguments(args);
            dialogFragment.show(fm, "alert_my_post_action");
        } else {
            // Creating an instance of ReportOptionsDialog
            FragmentManager fm = getActivity().getFragmentManager();
            ReportOptionsDialog dialogFragment = new ReportOptionsDialog();
            // Passing position value to the ReportOptionsDialog fragment
            Bundle args = new Bundle();
            args.putInt("position", position);
            dialogFragment.setArguments(args);
            dialogFragment.show(fm, "alert_post_action");
        }
    }

    public void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner first; finishLoading hides it again on success, on parse failure and on
     * network error.
     */
    public void loadPosts() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        JsonObjectRequest postsReq = new JsonObjectRequest(hashtagsUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject feedObj) {

                        // Clearing older feed already have, unless the response has an error flag
                        if (!loadingMore && !feedObj.optBoolean("error", true)) {
                            posts.clear();
                        }

                        try {
                            // Reset before parsing so that an error response or a missing posts
                            // array counts as an empty page and turns hasMore off.
                            count = 0;
                            // getBoolean throws when the error key is absent. The catch then
                            // returns, but the finally block still runs finishLoading.
                            if (!feedObj.getBoolean("error")) {
                                // Parsing json object response
                                JSONArray postsObj;
                                // Current starting item id
                                postId = feedObj.getInt("postId");

                                hashtag = feedObj.getString("query");

                                // Extracting json array
                                if (feedObj.has("posts")) {
                                    // Each entry becomes a FeedItem, appended in server order
                                    // after any posts already listed.
                                    postsObj = feedObj.getJSONArray("posts");
                                    count = postsObj.length();
                                    if (count > 0) {
                                        for (int i = 0; i < postsObj.length(); i++) {
                                            JSONObject postObj1 = (JSONObject) postsObj
                                                    .get(i);
                                            FeedItem feedItem = new FeedItem(
                                                    postObj1);
                                            posts.add(feedItem);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            // The response can arrive after the fragment has left its activity.
                            // finishLoading touches views and resources, so it runs only while the
                            // fragment is still added.
                            if (getActivity() != null && isAdded()) {
                                finishLoading();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    // A failed request counts as an empty page, so hasMore becomes false and
                    // scrolling stops asking for more until a refresh.
                    count = 0;
                    finishLoading();
                }
            }
        }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                // Sends the current cursor; 0 requests the first page.
                params.put("itemId", Long.toString(postId));
                params.put("language", "en");
                params.put("hashtag", hashtag);
                return params;
            }

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(postsReq);
    }

    /**
     * Called after every response or failure. Example: a page of 20 posts sets hasMore to true, so
     * the next scroll to the bottom loads again; a page of 7 sets it to false.
     */
    public void finishLoading() {
        // stopping swipe refresh
        hasMore = (count == 20) ? true : false;
        adapter.notifyDataSetChanged();

        // Counts the rows the list actually shows, so the empty message appears only when no post
        // at all is listed, not when just the latest page was empty.
        if (postList.getAdapter().getCount() == 0) {
            if (isAdded()) {
                showMessage(getText(R.string.label_empty_list).toString());
            }
        } else {
            hideMessage();
        }

        // stop loading flag
        loadingMore = false;

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    // Implement refresh behaviour
    @Override
    public void onRefresh() {
        // Without a network, the spinner started by the swipe is stopped at once and the list is
        // kept.
        if (App.getInstance().isNetworkAvailable()) {
            // With the cursor at 0 and loadingMore false, the response replaces the whole list
            // with the first page.
            postId = 0;
            loadPosts();
        } else {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check which request we're responding to
        if (requestCode == 10) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Request code 10: the returned post text and image URL replace those of the post
                // at the returned position, which defaults to 0.
                int position = intent.getIntExtra("position", 0);
                FeedItem feedItem = posts.get(position);
                feedItem.post = intent.getStringExtra("post");
                feedItem.imgUrl = intent.getStringExtra("imgUrl");
                // Display post
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 12) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Request code 12: the post at the returned position is marked replied and its
                // reply count goes up by one, without a reload from the server.
                int position = intent.getIntExtra("position", 0);
                FeedItem feedItem = posts.get(position);
                feedItem.replied = true;
                feedItem.repliesCount = feedItem.repliesCount + 1;
                // Display post
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get data from the savedInstanceState object
        if (savedInstanceState != null) {
            // Restore state members from saved instance
            posts = savedInstanceState
                    .getParcelableArrayList("State Adapter Data");

            // The restored list backs the new adapter, so the rows, cursor, hasMore and hashtag
            // continue where the previous instance left off.
            adapter = new StreamAdapter(getActivity(), posts, this);

            restored = savedInstanceState.getBoolean("restore");

            postId = savedInstanceState.getInt("itemId");

            hasMore = savedInstanceState.getBoolean("hasMore");

            hashtag = savedInstanceState.getString("hashtag");

        } else {
            // Fresh start: an empty list, cursor 0, and the hashtag taken from the host activity's
            // intent extra.
            posts = new ArrayList<FeedItem>();

            adapter = new StreamAdapter(getActivity(), posts, this);

            restored = false;

            postId = 0;

            hashtag = getActivity().getIntent().getStringExtra("hashtag");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hashtags, container, false);

        refreshLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.container_items);

        if (null != refreshLayout) {
            refreshLayout.setOnRefreshListener(this);
        }

        messageView = (TextView) v.findViewById(R.id.message);

        postList = (ListView) v.findViewById(R.id.listView);
        // The adapter was built in onCreate, so a restored list shows at once.
        postList.setAdapter(adapter);

        if (adapter.getCount() == 0) {
            showMessage(getText(R.string.label_empty_list).toString());
        } else {
            hideMessage();
        }

        postList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, hasMore is true, no next-page load or
                // refresh is running and the network is up. Setting loadingMore makes the response
                // append rather than replace.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore && hasMore && !refreshLayout.isRefreshing() && App.getInstance().isNetworkAvailable()) {
                    // start loading flag
                    loadingMore = true;
                    // load more list items:
                    loadPosts();
                }
            }
        });

        // When no hashtag is known yet, the activity title is left as it is.
        if (hashtag != null) {
            getActivity().setTitle(hashtag);
        }

        // Only a fresh instance loads here; a restored one already holds its list.
        if (!restored) {
            showMessage(getText(R.string.msg_loading_2).toString());
            loadPosts();
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the bundle as restorable, so the next onCreateView skips the initial load.
        outState.putBoolean("restore", true);

        outState.putInt("itemId", postId);

        outState.putBoolean("hasMore", hasMore);

        outState.putString("hashtag", hashtag);

        // The whole list is saved as parcelables under the key that onCreate reads back.
        outState.putParcelableArrayList("State Adapter Data", posts);
    }
}
