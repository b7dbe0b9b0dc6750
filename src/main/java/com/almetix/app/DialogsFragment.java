/*
 * Lists the signed-in user's conversations. onCreateView builds the list and starts loadDialogs,
 * whose reply refills the shared conversations list that ChatAdapter draws. onLoadComplete then
 * shows either the rows or an empty-list message. A tap on a row starts ChatActivity with that
 * user's id and name.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.adapter.ChatAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;
import com.almetix.app.util.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's conversations, newest first; a tap opens the conversation.
 */
public final class DialogsFragment extends Fragment implements ApiUrls, ChatAdapter.OnChatClickListener {

	private ArrayList<UserProfile> conversations = new ArrayList<UserProfile>();
	private ChatAdapter adapter;
	TextView messageView;

	public void loadDialogs() {
		JsonObjectRequest request = new JsonObjectRequest(dialogsUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Cleared before the error check, so an error reply leaves an empty list and
					// the empty-list message.
					conversations.clear();
					if (!response.getBoolean("error")) {
						JSONArray chats = response.getJSONArray("chats");
						for (int i = 0; i < chats.length(); i++) {
							conversations.add(new UserProfile(chats.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Placed in finally so that malformed JSON still ends the loading state.
					// isAdded skips the view updates when the fragment has left its activity
					// before the reply came.
					if (isAdded()) onLoadComplete();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error looks the same as having no conversations: the empty-list
				// message.
				if (isAdded()) onLoadComplete();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("apiVersion", App.getInstance().apiVersion);
				params.put("accountId", Long.toString(App.getInstance().accountId));
				params.put("accessToken", App.getInstance().accessToken);
				return params;
			}
		};
		App.getInstance().addToRequestQueue(request);
	}

	public void onLoadComplete() {
		adapter.notifyDataSetChanged();
		if (adapter.getItemCount() == 0) {
			messageView.setText(R.string.label_empty_list);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(UserProfile c, int pos) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		// ChatActivity reads these two extras, profileId for its requests and fullname for its
		// title.
		intent.putExtra("profileId", c.id);
		intent.putExtra("fullname", c.fullName);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialogs, container, false);
		messageView = (TextView) view.findViewById(R.id.message);
		// Shown until the first reply arrives, then replaced by onLoadComplete.
		messageView.setText(R.string.msg_loading_2);
		adapter = new ChatAdapter(getActivity(), conversations, this);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		// Called on every view creation, so coming back to the fragment reloads the list and
		// replaces the earlier contents.
		loadDialogs();
		return view;
	}
}
