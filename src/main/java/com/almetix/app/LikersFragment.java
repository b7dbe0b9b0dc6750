/*
 * Lists the users who liked one item, paging through likesUrl with likeId as the cursor.
 * loadLikers sends the item id and cursor through the app's Volley queue. Its listeners fill or
 * extend likers and call finishLoading, which sets hasMore from the page size, refreshes the
 * adapter and toggles the empty message together with its splash image. A scroll listener loads
 * the next page when the last row shows, swipe-to-refresh restarts from likeId 0, and tapping a
 * row opens that user's profile. The list, cursor and item id survive recreation through the saved
 * state.
 */
package com.almetix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.app.adapter.UserListAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;
import com.almetix.app.util.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LikersFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ApiUrls {
    /**
     * Id of the item whose likers are listed, taken from the intent extra itemId; it is 0 when the
     * extra is absent.
     */
    long itemId = 0;
    /**
     * The likes list of the kind of item the screen was opened for; images when not given.
     */
    String likesUrl = imageLikesUrl;
    /**
     * Paging cursor, sent as likeId. 0 asks for the first page, and each successful response
     * replaces it with the server's likeId.
     */
    long likeId = 0;
    private ArrayList<UserProfile> likers;
    private int count = 0;
    /**
     * True while a next-page load is running. It keeps the response from clearing the list and
     * blocks duplicate loads from scrolling.
     */
    private Boolean loadingMore = false;
    private Boolean hasMore = false;
    /**
     * Set from saved state so that a recreated view skips the initial load.
     */
    private Boolean restored = false;
    SwipeRefreshLayout refreshLayout;
    private UserListAdapter adapter;
    ListView listView;
    TextView messageView;
    ImageView splashView;

    /**
     * The splash image is shown and hidden together with the message text.
     */
    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        splashView.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
        splashView.setVisibility(View.GONE);
    }

    /**
     * Starts the spinner; finishLoading stops it on success, on parse failure and on network error
     * alike.
     */
    public void loadLikers() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        JsonObjectRequest likersReq = new JsonObjectRequest(likesUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject feedObj) {

                        // Clearing older feed already have
                        if (!loadingMore) {
                            // Any response to a first-page request empties the list, including one
                            // with error set. A failed refresh therefore ends with an empty list
                            // and the empty message.
                            likers.clear();
                        }

                        try {
                            // Reset so that an error response or a missing likers array ends
                            // paging.
                            count = 0;
                            // getBoolean throws when error is absent. The catch returns, but the
                            // finally block still calls finishLoading. On success, the server's
                            // likeId becomes the cursor for the next page.
                            if (!feedObj.getBoolean("error")) {
                                // Parsing json object response
                                JSONArray likersArray;
                                // Current starting item id
                                likeId = feedObj.getInt("likeId");

                                // Extracting json array
                                if (feedObj.has("likers")) {
                                    // Each entry is parsed into a UserProfile and appended after
                                    // the rows already listed.
                                    likersArray = feedObj.getJSONArray("likers");
                                    count = likersArray.length();

                                    if (count > 0) {
                                        for (int i = 0; i < likersArray.length(); i++) {
                                            JSONObject memberObj = (JSONObject) likersArray
                                                    .get(i);
                                            UserProfile liker = new UserProfile(
                                                    memberObj);
                                            likers.add(liker);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            // The response may arrive after the fragment has detached, and
                            // finishLoading needs its views and resources.
                            if (getActivity() != null && isAdded()) {
                                finishLoading();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    // A network failure still ends the load, so the spinner stops and loadingMore
                    // clears; nothing is added to the list.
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
                // likeId says where the page starts, and itemId says whose likers to list.
                params.put("likeId", Long.toString(likeId));
                params.put("itemId", Long.toString(itemId));
                params.put("language", "en");
                return params;
            }

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(likersReq);
    }

    /**
     * Called after every response or failure. Example: 20 likers in the page leaves hasMore true
     * for the next scroll; 13 turns it off.
     */
    public void finishLoading() {
        // stopping swipe refresh
        hasMore = (count == 20) ? true : false;
        adapter.notifyDataSetChanged();

        // Shows the empty message only when the adapter holds no rows at all.
        if (adapter.getCount() == 0) {
            showMessage(getText(R.string.label_empty_list).toString());
        } else {
            hideMessage();
        }

        // stop loading flag
        loadingMore = false;

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    // Implement refresh behaviour
    @Override
    public void onRefresh() {
        if (App.getInstance().isNetworkAvailable()) {
            // Restarting from cursor 0 with loadingMore false makes the response replace the whole
            // list.
            likeId = 0;
            loadLikers();
        } else {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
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
        // Retrieve the post id from the intent
        Intent intent = getActivity().getIntent();
        // The intent is read on every creation, including after a restore, because likesUrl is not
        // kept in the bundle. A saved itemId then overrides the intent value.
        this.itemId = intent.getLongExtra("itemId", 0);
        if (intent.hasExtra("likesUrl")) {
            likesUrl = intent.getStringExtra("likesUrl");
        }

        // get data from the savedInstanceState object
        if (savedInstanceState != null) {
            // Restore state members from saved instance
            likers = savedInstanceState
                    .getParcelableArrayList("State Adapter Data");
            // The restored list backs the new adapter, so rows and the cursor continue where the
            // previous instance stopped.
            adapter = new UserListAdapter(getActivity(), likers);
            restored = savedInstanceState.getBoolean("restore");
            itemId = savedInstanceState.getLong("itemId");
            likeId = savedInstanceState.getLong("likeId");

        } else {
            // Fresh start: an empty list with the cursor at 0.
            likers = new ArrayList<>();
            adapter = new UserListAdapter(getActivity(), likers);
            restored = false;
            likeId = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_likers, container, false);

        refreshLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.container_items);

        if (null != refreshLayout) {
            refreshLayout.setOnRefreshListener(this);
        }

        messageView = (TextView) v.findViewById(R.id.message);
        splashView = (ImageView) v.findViewById(R.id.splash);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        if (adapter.getCount() == 0) {
            showMessage(getText(R.string.label_empty_list).toString());
        } else {
            hideMessage();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Retrieve user object
                UserProfile liker = (UserProfile) parent
                        .getItemAtPosition(position);

                // The row's UserProfile id is passed to ProfileActivity as profileId.
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("profileId", liker.id);
                startActivity(intent);

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, hasMore is true, no load or refresh is
                // running and the network is up. loadingMore makes the response append.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore && hasMore && !refreshLayout.isRefreshing() && App.getInstance().isNetworkAvailable()) {
                    // start loading flag
                    loadingMore = true;
                    // load more list items:
                    loadLikers();
                }
            }
        });

        // Only a fresh instance loads on creation; a restored one already holds its list.
        if (!restored) {
            showMessage(getText(R.string.msg_loading_2).toString());
            loadLikers();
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
        // Marks the bundle so the next creation skips the initial load.
        outState.putBoolean("restore", true);

        outState.putLong("itemId", itemId);

        outState.putLong("likeId", likeId);

        outState.putParcelableArrayList("State Adapter Data", likers);
    }
}
