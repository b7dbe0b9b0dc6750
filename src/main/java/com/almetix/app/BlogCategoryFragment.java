/*
 * Shows a paged list of blog posts for one category, fetched from the server with Volley and drawn
 * by ArticleAdapter. onCreate reads the category id and name from the launching intent.
 * onCreateView builds the views, restores saved state or starts the first load, and adds a scroll
 * listener that asks for the next page. loadArticles queues a request carrying the itemId cursor
 * and categoryId. Its callbacks fill the shared articles list and call onLoadFinished, which
 * refreshes the adapter, sets hasMore and clears loadingMore. Pull-to-refresh resets the cursor
 * and loads again.
 */
package com.almetix.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.adapter.ArticleAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Post;
import com.almetix.app.util.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlogCategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ApiUrls {

	/**
	 * Backing list shared with the adapter: cleared on a fresh load, appended to while paging.
	 */
	private ArrayList<Post> articles;
	TextView messageView;
	private ArticleAdapter adapter;
	ImageLoader imageLoader;
	private Post selectedBlog;
	SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private Boolean ready = false;
	private Boolean loadingMore = false;
	private Boolean hasMore = false;
	private Boolean loading = false;
	private Boolean restore = false;
	private Boolean preload = false;
	private ProgressDialog progressDialog;
	/**
	 * Paging cursor from the server, sent back as the itemId parameter; 0 asks for the first page.
	 */
	int itemId = 0;
	/**
	 * Set from the intent, then overwritten by the server's category_id on each successful
	 * response.
	 */
	int categoryId = 0;
	int articleCount = 0;
	String categoryName = "";

	public BlogCategoryFragment() {
		imageLoader = App.getInstance().getImageLoader();
	}

	private void showMessage(String msg) {
		messageView.setText(msg);
		messageView.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		// Show loading progress dialog
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		// Hide loading progress dialog
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void hideMessage() {
		messageView.setVisibility(View.GONE);
	}

	/**
	 * With loadingMore set, the cursor is kept and the refresh spinner shows; otherwise itemId
	 * goes to 0 so page one is fetched.
	 */
	public final void loadArticles() {
		if (loadingMore) {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(true);
			}
		} else {
			itemId = 0;
		}

		Request request = new JsonObjectRequest(allCategoryBlogPostsUrl, new Response.Listener<JSONObject>() {
			@Override
			public final void onResponse(JSONObject object) {
				try {
					// The list is cleared only when the response arrives, so old rows stay visible
					// during a refresh.
					if (!loadingMore) {
						articles.clear();
					}
					// Reset first so an error flag or parse failure leaves hasMore false in
					// onLoadFinished.
					articleCount = 0;
					if (!object.getBoolean("error")) {
						// The server's itemId becomes the cursor for the next page request.
						itemId = object.getInt("itemId");
						categoryId = object.getInt("category_id");
						if (object.has("articles")) {
							JSONArray jsonArray = object.getJSONArray("articles");
							articleCount = jsonArray.length();
							if (articleCount > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject articleJson = (JSONObject) jsonArray.get(i);
									Post article = new Post(articleJson);
									articles.add(article);
								}
							}
						}
					}
				} catch (JSONException e) {
					// A parse failure keeps the rows already added; finally still runs
					// onLoadFinished.
					e.printStackTrace();
				} finally {
					// Call callback method to
					// indicate data load is
					// finished
					if (getActivity() != null && isAdded()) {
						onLoadFinished();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public final void onErrorResponse(VolleyError error) {
				// A failed page ends paging, as an error response does.
				articleCount = 0;
				if (getActivity() != null && isAdded()) {
					onLoadFinished();
				}
				if (getActivity() != null) {
					Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}) {
			@Override
			protected final Map<String, String> getParams() {
				Log.i("TAG", "accountId:" + Long.toString(App.getInstance().accountId));
				Log.i("TAG", "itemId:" + Integer.toString(itemId));
				Log.i("TAG", "category_id:" + Integer.toString(categoryId));
				Map<String, String> params = new HashMap<String, String>();
				params.put("apiVersion", App.getInstance().apiVersion);
				params.put("accountId", Long.toString(App.getInstance().accountId));
				params.put("accessToken", App.getInstance().accessToken);
				params.put("itemId", Integer.toString(itemId));
				params.put("category_id", Integer.toString(categoryId));
				return params;
			}
		};
		// Custom retry policy for this request
		request.setRetryPolicy(new RetryPolicy() {
			@Override
			public final int getCurrentTimeout() {
				// Each attempt may take up to 100 seconds before the error listener fires.
				return 100000;
			}

			@Override
			public final void retry(VolleyError error) throws VolleyError {
				// No retry: the error goes to the error listener.
				throw error;
			}

			@Override
			public final int getCurrentRetryCount() {
				return 100000;
			}
		});
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Shared end point for success and failure; it also ends the pull-to-refresh spinner.
	 */
	public final void onLoadFinished() {
		hideProgress();
		hideMessage();

		// Page size is taken as 20: a page of exactly 20 allows another fetch on scroll, while 13
		// or 0 ends paging.
		hasMore = articleCount == 20 ? true : false;

		adapter.notifyDataSetChanged();

		if (adapter.getCount() == 0) {
			// The empty-list text is only shown while the fragment is visible.
			if (isVisible()) {
				showMessage(getText(R.string.label_empty_blog_list).toString());
			}
		} else {
			hideMessage();
		}

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		// Cleared last so the scroll listener can start the next page only after this one is
		// drawn.
		loadingMore = false;
	}

	// Called when user pulls down to refresh
	@Override
	public final void onRefresh() {
		// With no network the spinner is stopped and the current list is kept.
		boolean connected = App.getInstance().isNetworkAvailable();

		if (connected) {
			itemId = 0;
			loadArticles();
		} else {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Needs the launching intent to carry an extras bundle; missing keys fall back to the
		// given defaults.
		categoryId = getActivity().getIntent().getExtras().getInt("catId", 0);
		categoryName = getActivity().getIntent().getExtras().getString("catName", "Tinybloom");
		getActivity().setTitle(categoryName);

		// Temporary list and adapter; onCreateView replaces both with its own.
		articles = new ArrayList<Post>();
		adapter = new ArticleAdapter(getActivity(), articles, false);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blog_category_list, container, false);
		// Set a progress dialog to show when loading data; built with each view, as the retained
		// fragment outlives the activity it was first created with.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.msg_loading));
		progressDialog.setCancelable(false);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container_items);

		if (refreshLayout != null) {
			// Enable from top pull down refresh
			refreshLayout.setOnRefreshListener(this);
		}

		messageView = (TextView) view.findViewById(R.id.message);

		// A saved state brings back the list and the paging cursor and flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			// Restore fragment from saved state
			articles = savedInstanceState.getParcelableArrayList("State Adapter Data");
			adapter = new ArticleAdapter(getActivity(), articles, true);
			itemId = savedInstanceState.getInt("itemId");
			categoryId = savedInstanceState.getInt("categoryId");
			restore = savedInstanceState.getBoolean("restore");
			loading = savedInstanceState.getBoolean("loading");
			preload = savedInstanceState.getBoolean("preload");
			selectedBlog = savedInstanceState.getParcelable("blogObj");
		} else {
			articles = new ArrayList<Post>();
			adapter = new ArticleAdapter(getActivity(), articles, true);
			itemId = 0;
			restore = false;
			loading = false;
			preload = false;
		}


		if (loading) {
			showProgress();
		}

		listView = (ListView) view.findViewById(R.id.blogCategoryListView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Trigger data loading when scroll
				// to end of list
				if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore
						&& !refreshLayout.isRefreshing()) {
					loadingMore = true;
					loadArticles();
				}
			}

			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		listView.setAdapter(adapter);

		// Dismissed again by onLoadFinished or onDestroyView.
		showProgress();

		if (adapter.getCount() == 0) {
			showMessage(getText(R.string.label_empty_blog_list).toString());
		} else {
			hideMessage();
		}

		// Without restore, a fresh load starts and the loading text replaces the empty text.
		if (!restore) {
			showMessage(getText(R.string.msg_loading_2).toString());
			loadArticles();
		}

		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to this view's activity, so it is dismissed along with the view.
		hideProgress();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save current fragment state
		outState.putInt("itemId", itemId);
		outState.putInt("categoryId", categoryId);
		outState.putBoolean("restore", restore);
		outState.putBoolean("loading", loading);
		outState.putBoolean("preload", preload);
		outState.putParcelable("blogObj", selectedBlog);
		// The list is stored under the same key that onCreateView reads it back from.
		outState.putParcelableArrayList("State Adapter Data", articles);
	}
}
