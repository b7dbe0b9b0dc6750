/*
 * A fragment that shows the user's notifications as a list, fetched page by page with a Volley
 * request queued through App. The items list backs the adapter, and notifyId is the cursor sent
 * with each request and replaced from each successful response. lastPageSize, hasMore and
 * loadingMore decide when scrolling to the bottom appends another page. Pull-to-refresh resets the
 * cursor and replaces the list. The list, cursor and paging flag are saved to the instance bundle
 * so that a recreated fragment skips its initial load, and tapping a row opens a screen chosen by
 * the notification's type.
 */
package com.almetix.app;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.adapter.NotifyListAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.NotificationItem;
import com.almetix.app.util.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ApiUrls {
	
	private NotifyListAdapter adapter;
	private ArrayList<NotificationItem> items;
	ListView listView;
	ImageView splashView;
	TextView messageView;
	SwipeRefreshLayout refreshLayout;
	Bundle savedState;
	
	/**
	 * Sent as the notifyId parameter and overwritten from each successful response; onRefresh sets
	 * it back to 0 to start over.
	 */
	private int notifyId = 0;
	/**
	 * Count of notifications in the latest response; 0 after a failure or a missing array, which
	 * makes hasMore false.
	 */
	private int lastPageSize = 0;
	/**
	 * True while a scroll-triggered page is in flight; this keeps that response from clearing the
	 * list and blocks duplicate scroll loads.
	 */
	private Boolean loadingMore = false;
	private Boolean hasMore = false;
	/**
	 * Read from the saved bundle; when true, onCreateView shows the restored list without loading.
	 */
	private Boolean restoreState = false;
	
	private void showMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		splashView.setVisibility(View.VISIBLE);
	}
	
	private void hideMessage() {
		messageView.setVisibility(View.GONE);
		splashView.setVisibility(View.GONE);
	}
	
	public void loadNotifications() {
		refreshLayout.setRefreshing(true);
        JsonObjectRequest contentReq = new JsonObjectRequest(notificationsUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	try {
	                lastPageSize = 0;
            		// optBoolean defaults to true, so a response without an "error" key never
            		// clears the list. Only a successful first-page load replaces items; an
            		// appended page is added after them.
            		if (!loadingMore && !response.optBoolean("error", true))
	                	items.clear();
	                
	                // getBoolean throws when "error" is absent; the catch then logs it and the
	                // finally still completes the load.
	                if (!response.getBoolean("error")) {
	                	// A successful fetch zeroes the app-wide notification count and asks the
	                	// activity to rebuild its options menu so it reflects that.
	                	App.getInstance().notificationsCount = 0;
	                	if (getActivity() != null)
	                		getActivity().supportInvalidateOptionsMenu();
	                	// The cursor is updated before the array is read, so a response lacking
	                	// "notifications" still advances notifyId.
	                	notifyId = response.getInt("notifyId");	
	                	JSONArray notes = response.getJSONArray("notifications");
	                	lastPageSize = notes.length();
	                	if (lastPageSize > 0) {
	                    	for (int i = 0; i < notes.length(); i++) {
	                        	JSONObject obj = (JSONObject) notes.get(i);
	                        	NotificationItem note = new NotificationItem(obj);
	                        	items.add(note);
	                    	}
	                	}
	                }
                } catch (JSONException e) {
                	e.printStackTrace();
                } finally {
                	// Runs after success or a JSON failure, but only while the fragment is
                	// attached, because onLoadComplete touches views and resources.
                	if ((getActivity() != null) && NotificationsFragment.this.isAdded())
                		onLoadComplete();
                }
            }
        }, new Response.ErrorListener() {

        			@Override
        			public void onErrorResponse(VolleyError error) {
        				// A network error counts as an empty page, so hasMore turns false and
        				// scrolling stops fetching until a refresh.
        				lastPageSize = 0;
        				if ((getActivity() != null) && NotificationsFragment.this.isAdded())
        					onLoadComplete();
        			}
            
        }) {
            @Override
            protected Map<String, String> getParams() {
                Log.i("TAG", "accountId:" + Long.toString(App.getInstance().accountId));
                Log.i("TAG", "notifyId:" + Integer.toString(notifyId));
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("notifyId", Integer.toString(notifyId));
                return params;
            }
        };
        
        App.getInstance().addToRequestQueue(contentReq);
	}
	
	public void onLoadComplete() {
		// A full page means more may exist: 20 items gives hasMore true, while 13 or 0 gives
		// false.
		this.hasMore = this.lastPageSize == 20 ? true : false;
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) 
			showMessage(getText(R.string.label_empty_list).toString());
		else
			hideMessage();
					
		// Cleared after every completion, success or failure, so scroll paging is enabled again.
		loadingMore = false;
		refreshLayout.setRefreshing(false);
	}
	
	@Override
	public void onRefresh() {
		// Offline refresh only stops the spinner and leaves the current list in place.
		if (App.getInstance().isNetworkAvailable()) {
			notifyId = 0;
			loadNotifications();
		} else {
			refreshLayout.setRefreshing(false);
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	// Keys here must match those written in onSaveInstanceState; the cursor comes back
        	// from "itemId".
        	items = savedInstanceState.getParcelableArrayList("State Adapter Data");
        	adapter = new NotifyListAdapter(getActivity(), items);
        	notifyId = savedInstanceState.getInt("itemId");
        	hasMore = savedInstanceState.getBoolean("hasMore");
        	restoreState = savedInstanceState.getBoolean("restore");
        } else {
        	items = new ArrayList<NotificationItem>();
        	adapter = new NotifyListAdapter(getActivity(), items);
        	notifyId = 0;
        	restoreState = false;
        }
    }
    	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_notifications, container, false);
    	refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container_items);
    	refreshLayout.setOnRefreshListener(this);
    	messageView = (TextView) view.findViewById(R.id.message);
    	splashView = (ImageView) view.findViewById(R.id.splash);
    	listView = (ListView) view.findViewById(R.id.listView);
    	listView.setAdapter(adapter);
    	// Shown for an empty restored list; when not restoring, the loading message below replaces
    	// it.
    	if (adapter.getCount() == 0) 
    		showMessage(getText(R.string.label_empty_list).toString());
    	else
    		hideMessage();
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		        // Chooses a target by item.type. Types 0, 3, 4, 10 and 11 open the question or the
		        // item view depending on questionFlag; type 0 picks the item view when the flag is
		        // 0, while the others pick the question view when it is 1, and only the question
		        // branch passes accessMode. Type 1 opens a profile, types 7 to 9 the image view,
		        // and any other type except 6 falls back to the item view.
		        NotificationItem item = (NotificationItem)l.getItemAtPosition(position);
		        Intent intent;	
		        switch (item.type) {
				case 0:
					if (item.questionFlag == 0) {
						intent = new Intent(getActivity(), ViewItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					} else {
						intent = new Intent(getActivity(), ViewQuestionItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					}
					break;
				case 1:
					intent = new Intent(getActivity(), ProfileActivity.class);
					intent.putExtra("profileId", item.profileId);
					break;
				case 3:
					if (item.questionFlag == 1) {
						intent = new Intent(getActivity(), ViewQuestionItemActivity.class);
						intent.putExtra("itemId", item.itemId);
						intent.putExtra("accessMode", item.accessMode);
					} else {
						intent = new Intent(getActivity(), ViewItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					}
					break;
				case 4:
					if (item.questionFlag == 1) {
						intent = new Intent(getActivity(), ViewQuestionItemActivity.class);
						intent.putExtra("itemId", item.itemId);
						intent.putExtra("accessMode", item.accessMode);
					} else {
						intent = new Intent(getActivity(), ViewItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					}
					break;
				case 6:
					// Type 6 opens nothing.
					return;
				case 7:
					intent = new Intent(getActivity(), ViewImageActivity.class);
					intent.putExtra("itemId", item.itemId);
					break;
				case 8:
					intent = new Intent(getActivity(), ViewImageActivity.class);
					intent.putExtra("itemId", item.itemId);
					break;
				case 9:
					intent = new Intent(getActivity(), ViewImageActivity.class);
					intent.putExtra("itemId", item.itemId);
					break;
				case 10:
					if (item.questionFlag == 1) {
						intent = new Intent(getActivity(), ViewQuestionItemActivity.class);
						intent.putExtra("itemId", item.itemId);
						intent.putExtra("accessMode", item.accessMode);
					} else {
						intent = new Intent(getActivity(), ViewItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					}
					break;
				case 11:
					if (item.questionFlag == 1) {
						intent = new Intent(getActivity(), ViewQuestionItemActivity.class);
						intent.putExtra("itemId", item.itemId);
						intent.putExtra("accessMode", item.accessMode);
					} else {
						intent = new Intent(getActivity(), ViewItemActivity.class);
						intent.putExtra("itemId", item.itemId);
					}
					break;
				default:
					intent = new Intent(getActivity(), ViewItemActivity.class);
					intent.putExtra("itemId", item.itemId);
				}
				startActivity(intent);					
		    }
    	});

	    listView.setOnScrollListener(new AbsListView.OnScrollListener() 
	    {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
	        
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Fires when the last row is visible. For example, 20 rows with 8 visible from
	            // index 12 gives 12 + 8 = 20. It also requires that no page or refresh is loading,
	            // the last page was full and the network is up. onScroll runs repeatedly, so
	            // setting loadingMore first prevents a second request.
	            if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore && hasMore && !refreshLayout.isRefreshing() && App.getInstance().isNetworkAvailable()) {
	            	loadingMore = true;
	            	loadNotifications();
	            }
	        }
	    });
    	// A restored fragment keeps its bundled list and cursor instead of fetching again.
    	if (!restoreState) {
    		showMessage(getText(R.string.msg_loading_2).toString());
    		loadNotifications();
    	}
    	return view;
    }
    
    @Override
    public void onDetach() {
      super.onDetach();
    }
   
    @Override
    public void onResume() {
    	super.onResume();
    }  
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Marks the bundle so the next onCreate sets restoreState and skips the automatic load.
		outState.putBoolean("restore", true);
        outState.putInt("itemId", notifyId);
        outState.putBoolean("hasMore", hasMore);
        // putParcelableArrayList requires NotificationItem to be Parcelable, and the list is read
        // back under the same key in onCreate.
        outState.putParcelableArrayList("State Adapter Data", items);
        savedState = outState;
	}
}
