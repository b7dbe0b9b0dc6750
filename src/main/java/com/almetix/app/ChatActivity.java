/*
 * Shows one conversation and sends messages in it, both through send(). Called with null from
 * onCreate, send() loads the message list; called with text from the send button, it posts that
 * text. Each reply is parsed into Message objects and appended to the shared messages list, which
 * MessagesAdapter reads to draw the rows. That is why every change ends with notifyDataSetChanged.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.app.App;
import com.almetix.app.chat.Message;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation, extra "profileId" (the other user): its messages, oldest first, and a box to
 * send one.
 */
public class ChatActivity extends BaseLoadingActivity {

	/**
	 * The other user's id. It is 0 when the intent carries no "profileId", and it is sent as is in
	 * every request.
	 */
	long profileId;
	/**
	 * Grows only by appending: first the loaded conversation, then each message the server
	 * confirms. Nothing is removed.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	ListView listView;
	EditText messageText;
	MessagesAdapter adapter = new MessagesAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("fullname"));

		profileId = getIntent().getLongExtra("profileId", 0);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		messageText = (EditText) findViewById(R.id.messageText);
		((Button) findViewById(R.id.sendMessage)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text is ignored, and the trimmed text is what gets
				// sent.
				if (messageText.getText().toString().trim().length() > 0) {
					send(messageText.getText().toString().trim());
				}
			}
		});
		// Loads the existing conversation only after the list and the text box are set up, because
		// the reply writes to both.
		send(null);
	}

	/**
	 * With no text, loads the conversation (chatUrl); with text, sends it (newMsgUrl) and adds the
	 * message the server answers with.
	 */
	void send(final String text) {
		JsonObjectRequest request = new JsonObjectRequest(text == null ? chatUrl : newMsgUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A reply with error true changes nothing and shows nothing. A missing key or
					// malformed JSON lands in the catch.
					if (!response.getBoolean("error")) {
						if (text == null) {
							JSONArray array = response.getJSONArray("messages");
							for (int i = 0; i < array.length(); i++) {
								messages.add(new Message(array.getJSONObject(i)));
							}
						} else {
							messages.add(new Message(response.getJSONObject("message")));
							// The box is cleared only after the server accepted the message, so a
							// failed send keeps the text for another try.
							messageText.setText("");
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures show on the text box, for loading as well as for sending.
				messageText.setError(getString(R.string.msg_network_error));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("apiVersion", App.getInstance().apiVersion);
				params.put("accountId", Long.toString(App.getInstance().accountId));
				params.put("accessToken", App.getInstance().accessToken);
				params.put("profileId", Long.toString(profileId));
				// Only a send carries messageText. A load sends just the API version, the account
				// credentials and the other user's id.
				if (text != null) params.put("messageText", text);
				return params;
			}
		};
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * One row per message: the sender's name and the text.
	 */
	final class MessagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses a recycled row when one is given. Otherwise it inflates the platform
				// two-line layout: text1 holds the sender and text2 the message.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			Message message = messages.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(message.fromUserFullname);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(message.message);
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
