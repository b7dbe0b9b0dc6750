/*
 * Shows one profile's question posts in a pull-to-refresh list that loads more pages as the user
 * scrolls to the end. onCreate works out which profile to show from the launching intent.
 * onCreateView builds the views and starts the first load. loadQuestions sends the request, its
 * response fills the shared items list, and finishLoading then updates the screens, paging flags
 * and refresh spinner. The fields itemId, count, loadingMore and hasMore carry the paging state
 * from one call to the next. Row actions open dialogs or the edit screen, and an edit result is
 * written back into the matching item.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.adapter.QuestionStreamAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.DeletePostDialog;
import com.almetix.app.dialog.ItemOptionsDialog;
import com.almetix.app.dialog.PostReportDialog;
import com.almetix.app.dialog.ReportOptionsDialog;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.ActionIconListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ApiUrls, ActionIconListener {
	private static final String TAG = "MyQuestionsFragment";
	private Boolean restored = false;
	private Boolean loadingMore = false;
	/**
	 * Only finishLoading sets hasMore. Together with loadingMore it gates the scroll-triggered
	 * page load, so at most one page request is started from scrolling at a time.
	 */
	private Boolean hasMore = false;

	/**
	 * itemId is the paging cursor: 0 asks for the first page, and after each good response it
	 * holds the server's postId so the next page continues from there.
	 */
	int itemId = 0;
	/**
	 * count is the number of posts in the last response before filtering, and finishLoading
	 * compares it with 20.
	 */
	int count = 0;
	int accessMode = 0;

	private Boolean loading = false;
	private Boolean restore = false;
	private Boolean preload = false;
	private Boolean isMyProfile = false;
	public long profileId;

	private String profileMention;
	private String fullName;

	UserProfile profile;

	ListView listView;

	RelativeLayout loadingScreen;
	RelativeLayout errorScreen;
	RelativeLayout disabledScreen;
	LinearLayout contentContainer;

	TextView messageView;

	SwipeRefreshLayout refreshLayout;

	ArrayList<FeedItem> items;
	QuestionStreamAdapter adapter;

	private void showMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	private void hideMessage() {
		messageView.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);

		Intent intent = getActivity().getIntent();
		// profileId is 0 when the extra is absent. A 0 id with no mention falls back to the
		// signed-in account below.
		profileId = intent.getLongExtra("profileId", 0);
		fullName = intent.getStringExtra("fullname");
		profileMention = intent.getStringExtra("profileMention");

		if (profileId == 0 && (profileMention == null || profileMention.length() == 0)) {
			profileId = App.getInstance().accountId;
			isMyProfile = true;
		}

		// Only the id is set on profile, and getParams sends that id as profileId.
		profile = new UserProfile();
		profile.id = profileId;

		items = new ArrayList<FeedItem>();
		// onCreateView builds the list and adapter again, either from saved state or as fresh
		// ones, and those replace these.
		adapter = new QuestionStreamAdapter(getActivity(), items, this, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("itemId", itemId);
		outState.putBoolean("restore", restore);
		outState.putBoolean("loading", loading);
		outState.putBoolean("preload", preload);
		outState.putParcelable("profileObj", profile);
		// The items are put into the bundle as a Parcelable list so onCreateView can show the same
		// rows after recreation.
		outState.putParcelableArrayList("State Adapter Data", items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_my_questions, container, false);

		// With saved state, the list, cursor and flags are restored and a new adapter wraps the
		// restored list. A load still starts below if the network is up.
		if (savedInstanceState != null) {
			items = savedInstanceState.getParcelableArrayList("State Adapter Data");
			adapter = new QuestionStreamAdapter(getActivity(), items, this, false);

			itemId = savedInstanceState.getInt("itemId");
			restore = savedInstanceState.getBoolean("restore");
			loading = savedInstanceState.getBoolean("loading");
			preload = savedInstanceState.getBoolean("preload");
			profile = savedInstanceState.getParcelable("profileObj");
		} else {
			items = new ArrayList<FeedItem>();
			adapter = new QuestionStreamAdapter(getActivity(), items, this, false);

			itemId = 0;
			restore = false;
			loading = false;
			preload = false;
		}

		messageView = (TextView) rootView.findViewById(R.id.message);

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.profileContentScreen);
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
		}

		loadingScreen = (RelativeLayout) rootView.findViewById(R.id.profileLoadingScreen);
		errorScreen = (RelativeLayout) rootView.findViewById(R.id.profileErrorScreen);
		disabledScreen = (RelativeLayout) rootView.findViewById(R.id.profileDisabledScreen);
		contentContainer = (LinearLayout) rootView.findViewById(R.id.profileContainer);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// The sum equals totalItemCount once the last row is on screen. It also holds for
				// an empty list (0 + 0 == 0), where a false hasMore keeps it from loading.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// A page load is skipped while one is pending, when the last page was not
					// full, or during a pull-to-refresh.
					if (!loadingMore && hasMore && !refreshLayout.isRefreshing()) {
						loadingMore = true;
						loadQuestions();
					}
				}
			}
		});

		listView.setAdapter(adapter);

		// Offline, only the error screen is shown and nothing is requested.
		if (App.getInstance().isNetworkAvailable()) {
			contentContainer.setVisibility(View.GONE);
			errorScreen.setVisibility(View.GONE);
			disabledScreen.setVisibility(View.GONE);
			loadingScreen.setVisibility(View.VISIBLE);

			restored = false;
			loadQuestions();
		} else {
			if (!isMyProfile) {
				getActivity().setTitle(getText(R.string.app_name));
			}

			loadingScreen.setVisibility(View.GONE);
			disabledScreen.setVisibility(View.GONE);
			contentContainer.setVisibility(View.GONE);
			errorScreen.setVisibility(View.VISIBLE);
			restored = false;
		}

		return rootView;
	}

	@Override
	public void onRefresh() {
		if (App.getInstance().isNetworkAvailable()) {
			// loadingMore is false here, so loadQuestions resets the cursor to 0 and the response
			// replaces the list.
			loadQuestions();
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
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu leaves this fragment with no options items of its own.
		menu.clear();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public void loadQuestions() {
		// A page load shows the spinner and keeps the cursor. Any other load starts again from
		// itemId 0.
		if (loadingMore) {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(true);
			}
		} else {
			itemId = 0;
		}

		JsonObjectRequest request =  new JsonObjectRequest(myQuestionsUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				try {

					// Only a fresh load that has no error flag replaces the list; a page load appends
					// to what is already shown.
					if (!loadingMore && !result.optBoolean("error", true)) {
						items.clear();
					}
					count = 0;

					if (!result.getBoolean("error")) {
						// The returned postId becomes the cursor sent with the next page request.
						itemId = result.getInt("postId");
						if (result.has("posts")) {
							JSONArray jArray = result.getJSONArray("posts");

							// count is the raw array length, so posts dropped by the filter below
							// still count towards a full page. For example, 20 posts with 3
							// dropped still gives count 20, so hasMore is set.
							count = jArray.length();
							if (count > 0) {
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject json_obj = (JSONObject) jArray.get(i);

									FeedItem item = new FeedItem(json_obj);

									// Own posts are all listed; posts of other accounts only when top-level
									if (App.getInstance().accountId != item.authorId) {
										if (item.parentId == 0) {
											items.add(item);
										}
									} else {
										items.add(item);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// finishLoading runs from the finally block even when parsing throws, but only
					// while the fragment is attached, because it touches the activity and views.
					if (getActivity() != null && isAdded()) {
						finishLoading();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Same guard as the success path; on error the list is left as it was and paging
				// stops.
				if (getActivity() != null && isAdded()) {
					count = 0;
					finishLoading();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Log.i(TAG, "accountId:" + Long.toString(App.getInstance().accountId));
				Log.i(TAG, "profileId:" + Long.toString(profile.id));
				Log.i(TAG, "itemId:" + Integer.toString(itemId));
				Log.i(TAG, "accessMode:" + Integer.toString(accessMode));

				// Each request sends the session credentials along with the profile id, cursor and
				// access mode. accessMode is never changed from 0 in this class.
				Map<String, String> params = new HashMap<String, String>();

				params.put("apiVersion", App.getInstance().apiVersion);
				params.put("accountId", Long.toString(App.getInstance().accountId));
				params.put("accessToken", App.getInstance().accessToken);
				params.put("profileId", Long.toString(profile.id));
				params.put("itemId", Integer.toString(itemId));
				params.put("accessMode", Integer.toString(accessMode));
				return params;
			}
		};

		App.getInstance().addToRequestQueue(request);
	}

	public void finishLoading() {
		// This is the only place showContent is called; an empty result shows the content
		// screen with the message.
		if (adapter.getCount() == 0) {
			showMessage(getText(R.string.no_questions_yet).toString());
		} else {
			hideMessage();
		}
		showContent();

		hasMore = false;
		// A page of exactly 20 posts is taken to mean more may follow. Any other count, including
		// the 0 set on error, stops paging.
		if (count == 20) {
			hasMore = true;
		}

		// The ListView redraws from the items list only after this notify.
		adapter.notifyDataSetChanged();

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		if (adapter.getCount() == 0) {
			showMessage(getText(R.string.no_questions_yet).toString());
		} else {
			hideMessage();
		}

		// loadingMore is cleared last, so the next scroll to the end can start another page.
		loadingMore = false;
	}

	public void showContent() {
		if (!isMyProfile) {
			getActivity().setTitle(R.string.app_name);
		}

		disabledScreen.setVisibility(View.GONE);
		loadingScreen.setVisibility(View.GONE);
		errorScreen.setVisibility(View.GONE);
		contentContainer.setVisibility(View.VISIBLE);
		if (refreshLayout != null) {
			refreshLayout.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			// This title is set only when the refresh layout exists. It is the own-questions title
			// when profileId matches the signed-in account, otherwise the intent's full name.
			if (profileId == App.getInstance().accountId) {
				getActivity().setTitle(R.string.title_activity_my_questions);
			} else {
				getActivity().setTitle(fullName + "'s Questions");
			}
		}

		// restore is written to the saved state, so after recreation it reflects whether content
		// had been shown.
		restored = true;
		restore = true;
	}

	/**
	 * The row options chosen in the host's dialogs, as the question stream has them.
	 */
	void onItemAction(int id, int position) {
		FeedItem item = items.get(position);
		FragmentManager fm = getActivity().getFragmentManager();
		Bundle args = new Bundle();
		// The dialogs receive the row position, which identifies the item when their result comes
		// back.
		args.putInt("position", position);
		if (id == R.id.action_edit) {
			Intent intent = new Intent(getActivity(), EditItemActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("postId", item.id);
			intent.putExtra("post", item.post);
			intent.putExtra("imgUrl", item.imgUrl);
			intent.putExtra("qna", true);
			// Request code 10 is the one onActivityResult checks before applying the edited text
			// and image.
			startActivityForResult(intent, 10);
		} else if (id == R.id.action_remove) {
			DeletePostDialog dialog = new DeletePostDialog();
			dialog.setArguments(args);
			dialog.show(fm, "alert_dialog_post_delete");
		} else if (id == R.id.action_report) {
			// An account id of 0 means no one is signed in, so a report shows the login alert
			// instead.
			if (App.getInstance().accountId != 0) {
				args.putInt("reason", 0);
				PostReportDialog dialog = new PostReportDialog();
				dialog.setArguments(args);
				dialog.show(fm, "alert_dialog_post_report");
			} else {
				Alerts.showLoginAlert(getActivity(), getString(R.string.login_alert_report2));
			}
		} else if (id == R.id.action_share) {
			new ShareHelper(getActivity()).share(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			// The row is found by the position passed to the edit screen, and a missing extra
			// falls back to row 0.
			FeedItem item = items.get(intent.getIntExtra("position", 0));
			item.post = intent.getStringExtra("post");
			item.imgUrl = intent.getStringExtra("imgUrl");
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActionIconClick(int position) {
		// The signed-in user's own posts get the item options dialog, while other posts get the
		// report options dialog. Both dialogs carry the row position.
		if (items.get(position).authorId == App.getInstance().accountId) {
			FragmentManager fm = getActivity().getFragmentManager();
			ItemOptionsDialog alert = new ItemOptionsDialog();
			Bundle args = new Bundle();
			args.putInt("position", position);
			alert.setArguments(args);
			alert.show(fm, "alert_my_post_action");
		} else {
			FragmentManager fm = getActivity().getFragmentManager();
			ReportOptionsDialog alert = new ReportOptionsDialog();
			Bundle args = new Bundle();
			args.putInt("position", position);
			alert.setArguments(args);
			alert.show(fm, "alert_post_action");
		}

	}
}
