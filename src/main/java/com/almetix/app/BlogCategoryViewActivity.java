/*
 * Shows a scrolling list of blog articles fetched as JSON through Volley, with a sheet behind the
 * floating button that switches between the category's articles and trending ones. Both fetch
 * paths fill one shared articles list, then notify the adapter and settle the spinner and status
 * text. The replaceItems flag decides whether a reply clears the list first or appends to it. In
 * "all" mode, the itemId and categoryId returned by each reply go back with the next request, so
 * reaching the end of the list asks for the following page. The list, both ids and the filter
 * survive recreation through the saved-state bundle.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.adapter.ArticleRecyclerAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Post;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.view.Fab;
import com.gordonwong.materialsheetfab.MaterialSheetFab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogCategoryViewActivity extends AppCompatActivity implements ApiUrls {
    RecyclerView articleList;
    SwipeRefreshLayout refreshLayout;
    TextView statusText;
    ArticleRecyclerAdapter articleAdapter;
    /**
     * Shared by the adapter and both response handlers, which clear it or append to it in place,
     * so the adapter built over this object sees each change once notifyDataSetChanged is called.
     */
    ArrayList<Post> articles = new ArrayList<>();
    private MaterialSheetFab materialSheet;
    /**
     * Paging cursor: 0 asks for the first page, and each successful "all" reply overwrites it with
     * the server's "itemId", which the next loadArticles sends back.
     */
    private int itemId = 0;
    /**
     * True when the next reply should replace the list (first load or filter switch), false for a
     * scroll-triggered page that appends.
     */
    boolean replaceItems = true;
    /**
     * Either "all" or "Filter" (trending); only "all" pages on scroll, and each sheet item skips
     * its request when its mode is already showing.
     */
    private String filterType = "";
    private Boolean restored = false;
    /**
     * Stays 0 on a fresh start until a successful reply supplies "category_id"; it is then sent
     * with every later request.
     */
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_category);

        // On recreation the saved list, ids and filter are read back under the keys written in
        // onSaveInstanceState, and the restored flag stops onCreate from requesting again at its
        // end.
        if (savedInstanceState != null) {
            articles = savedInstanceState.getParcelableArrayList("Blog Saved State");
            articleAdapter = new ArticleRecyclerAdapter(articles, getApplicationContext());
            itemId = savedInstanceState.getInt("itemId");
            categoryId = savedInstanceState.getInt("categoryId");
            restored = true;
            filterType = savedInstanceState.getString("operationType");
        } else {
            articleAdapter = new ArticleRecyclerAdapter(articles, getApplicationContext());
            restored = false;
            itemId = 0;
            filterType = "all";
        }



        Fab fab = (Fab) findViewById(R.id.fab);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.dim_overlay);
        int sheetColor = getResources().getColor(R.color.textColorPrimary);
        int fabColor = getResources().getColor(R.color.colorPrimary);
        // MaterialSheetFab ties together the button, the sheet and the dim overlay; each sheet
        // item calls hideSheet to close it after a choice.
        materialSheet = new MaterialSheetFab<>(fab, sheetView, overlay, sheetColor, fabColor);
        //finds the menu items on fab
        LinearLayout trendingPost = (LinearLayout) findViewById(R.id.trending_post);
        trendingPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //checks if is already displaying
                if (!"Filter".equals(filterType)) {
                    //sets the filter option
                    refreshLayout.setRefreshing(true);
                    statusText.setText("Loading Trending Articles...");
                    // Trending resets the cursor and replaces the rows, and the mode change also
                    // stops scroll paging, since this request sends no itemId or category_id.
                    filterType = "Filter";
                    //set itemId
                    itemId = 0;
                    //update replace items
                    replaceItems = true;
                    JsonObjectRequest trendingPostsRequest = new JsonObjectRequest(trendingBlogPostsUrl,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject responseObject) {
                                    //checks if the current items should be replaced
                                    if (replaceItems) {
                                        articles.clear();
                                    }
                                    try {
                                        // Trending entries come from an "items" array. If that key
                                        // is missing, a JSONException is thrown and only printed,
                                        // so the status text, spinner and adapter are left as they
                                        // were.
                                        JSONArray jsonArr = responseObject.getJSONArray("items");
                                        //adds each article to the article list
                                        for (int i = 0; i < jsonArr.length(); i++) {
                                            JSONObject postObj = (JSONObject) jsonArr.get(i);
                                            Post p = new Post(postObj);
                                            articles.add(p);
                                        }
                                        //checks if the list is empty after update
                                        if (replaceItems && articles.isEmpty()) {
                                            statusText.setVisibility(View.VISIBLE);
                                            statusText.setText("List Empty ");
                                            refreshLayout.setRefreshing(false);
                                            articleAdapter.notifyDataSetChanged();
                                        } else {
                                            statusText.setVisibility(View.INVISIBLE);
                                            //end refresh animation
                                            refreshLayout.setRefreshing(false);
                                            articleAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network or server failure shows the error text and stops
                                    // the spinner, but keeps whatever rows are already in the
                                    // list.
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.setText(R.string.error_data_loading);
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                    ) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("apiVersion", App.getInstance().apiVersion);
                            params.put("accountId", Long.toString(App.getInstance().accountId));
                            params.put("accessToken", App.getInstance().accessToken);
                            params.put("language", "en");
                            return params;
                        }
                    };
                    // Access the RequestQueue through your singleton class.
                    App.getInstance().addToRequestQueue(trendingPostsRequest);
                }
                // The sheet closes whether or not a new load started.
                materialSheet.hideSheet();
            }
        });
        LinearLayout allPost = (LinearLayout) findViewById(R.id.all_post);
        allPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //checks if is already displaying
                if (!"all".equals(filterType)) {
                    //sets the filter option
                    refreshLayout.setRefreshing(true);
                    // Switching back to "all" resets the cursor, so loadArticles fetches the first
                    // page and its reply replaces the trending rows. categoryId keeps the value
                    // from earlier replies.
                    statusText.setText("Loading Articles ...");
                    //set itemId
                    itemId = 0;
                    //update replace items
                    replaceItems = true;
                    //set filterType
                    filterType = "all";
                    loadArticles();
                }

                materialSheet.hideSheet();
            }
        });
        articleList = (RecyclerView) findViewById(R.id.rv_articles);
        articleList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        articleList.setLayoutManager(layoutManager);
        // This adapter, built over the same articles list, is the one that gets the click listener
        // below and is attached at setAdapter.
        articleAdapter = new ArticleRecyclerAdapter(articles, getApplicationContext());
        articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checks run only while dragging or settling (states above idle), not when
                // scrolling stops.
                if (newState > RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItems = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    // Example: with 5 rows attached, the first visible at position 15 and 20
                    // items, 5+15=20 >= 20, so the next page is requested. With the first visible
                    // at 14, 19 < 20, and the else branch stops the spinner, as it also does in
                    // trending mode.
                    if ((visibleItemCount + pastVisibleItems) >= totalItems
                            && "all".equals(filterType)) {
                        // A page on its way (the spinner is up) is not asked for again, as when
                        // a drag and the fling after it both reach the end before the reply.
                        if (refreshLayout.isRefreshing()) {
                            return;
                        }
                        // End has been reached, load the next page
                        replaceItems = false;
                        //begin refresh animation
                        refreshLayout.setRefreshing(true);
                        loadArticles();
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
        articleAdapter.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position, not the index among the attached rows, which differs once
                // the list has scrolled. Opens the tapped article in BlogViewActivity, passing the
                // Post itself under "blog".
                int itemPosition = articleList.getChildAdapterPosition(view);
                Post post = articles.get(itemPosition);
                //starts the individual article intent
                Intent intent = new Intent(BlogCategoryViewActivity.this, BlogViewActivity.class);
                //passes the article
                intent.putExtra("blog", post);
                startActivity(intent);
            }
        };
        articleList.setAdapter(articleAdapter);
        // Both views must be found before the block below uses them; the listeners set earlier
        // touch them only later, when they fire.
        refreshLayout = (SwipeRefreshLayout)
                findViewById(R.id.refresh_Article_container);
        statusText = (TextView) findViewById(R.id.txt_status);

        // A fresh start loads the first page. A restored one only redraws the saved rows.
        if (!restored) {
            statusText.setText("Loading Articles ---");
            loadArticles();
        } else {
            statusText.setVisibility(View.INVISIBLE);
            //end refresh animation
            refreshLayout.setRefreshing(false);
            articleAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Requests one page of the category's articles. Whether the reply replaces or extends the list
     * depends on replaceItems as set by the caller, and the cursor sent is the current itemId.
     */
    public void loadArticles() {
        JsonObjectRequest blogPostsRequest = new JsonObjectRequest(allCategoryBlogPostsUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseObject) {
                        //checks if the current items should be replaced
                        if(replaceItems) {
                            articles.clear();
                        }
                        try {
                            // When "error" is true, the cursor and category are left unchanged. On
                            // a replacing load the list was already cleared above, so the reply
                            // ends at "List Empty".
                            if (!responseObject.getBoolean("error")) {
                                itemId = responseObject.getInt("itemId");
                                categoryId = responseObject.getInt("category_id");
                                // "articles" is optional; a reply without it still updates itemId
                                // and categoryId, and adds no rows.
                                if (responseObject.has("articles")) {
                                    JSONArray jsonArr = responseObject.getJSONArray("articles");
                                    //adds each article to the article list
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        JSONObject postObj = (JSONObject) jsonArr.get(i);
                                        Post p = new Post(postObj);
                                        articles.add(p);
                                    }
                                }
                            }
                            //checks if the list is empty after update
                            if (replaceItems && articles.isEmpty()) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText("List Empty ");
                                refreshLayout.setRefreshing(false);
                                articleAdapter.notifyDataSetChanged();
                            } else {
                                statusText.setVisibility(View.INVISIBLE);
                                //end refresh animation
                                refreshLayout.setRefreshing(false);
                                articleAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.error_data_loading);
                        refreshLayout.setRefreshing(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                // Both values are read when getParams is called, so they carry whatever the last
                // successful reply set (0 and 0 on a fresh start).
                params.put("itemId", Integer.toString(itemId));
                params.put("category_id", Integer.toString(categoryId));
                return params;
            }

        };
        // Access the RequestQueue through your singleton class.
        App.getInstance().addToRequestQueue(blogPostsRequest);
    }
    /**
     * Saves the rows, both ids and the filter, so onCreate can rebuild the list without a request.
     * Post must be Parcelable for putParcelableArrayList.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("restore", true);
        savedInstanceState.putInt("itemId", itemId);
        savedInstanceState.putInt("categoryId", categoryId);
        savedInstanceState.putParcelableArrayList("Blog Saved State", articles);
        savedInstanceState.putString("operationType", filterType);
        restored = true;
    }
}
