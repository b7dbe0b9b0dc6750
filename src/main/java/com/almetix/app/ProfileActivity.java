/*
 * Shows one user's profile and posts. onCreate resolves the profile id, wires the follow button,
 * and fires two independent requests through load(): one for the profile and one for the posts.
 * Their replies can come in either order. The profile reply fills the header and the follow state
 * through showProfile. The posts reply appends to items, which ProfileStreamAdapter draws. The
 * follow button stays hidden until a profile has loaded, so its handler always has a profile to
 * work on.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.adapter.ProfileStreamAdapter;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.ActionIconListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile, extra "profileId" (none: the signed-in user's own): name, username, photo,
 * verified mark, follow button and the user's posts.
 */
public class ProfileActivity extends BaseLoadingActivity implements ActionIconListener {

    /**
     * Sent as profileId in both requests. It is 0 only when neither the intent nor a signed-in
     * account provides an id.
     */
    long profileId;
    UserProfile profile;
    ArrayList<FeedItem> items = new ArrayList<FeedItem>();
    ProfileStreamAdapter adapter;

    TextView fullName;
    TextView username;
    ImageView photo;
    ImageView verifiedBadge;
    Button followButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileId = getIntent().getLongExtra("profileId", 0);
        // No "profileId" extra means the signed-in user's own profile.
        if (profileId == 0) {
            profileId = App.getInstance().accountId;
        }

        fullName = (TextView) findViewById(R.id.profileFullname);
        username = (TextView) findViewById(R.id.profileUsername);
        photo = (ImageView) findViewById(R.id.profilePhoto);
        verifiedBadge = (ImageView) findViewById(R.id.verify_badge);
        followButton = (Button) findViewById(R.id.profileFollowBtn);
        followButton.setVisibility(View.GONE);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.getInstance().accountId != 0) {
                    // The server toggles the follow; the button follows the flag.
                    App.getInstance().addToRequestQueue(UserProfile.createFollowRequest(profile));
                    // The flag is flipped locally right after queuing the request, without waiting
                    // for the reply, so the button shows the new state at once.
                    profile.follow = !profile.follow;
                    showFollow();
                } else {
                    // When signed out (account id 0), shows a sign-in prompt instead of sending a
                    // request.
                    Alerts.showLoginAlert(ProfileActivity.this, getString(R.string.login_alert_follow));
                }
            }
        });

        // The adapter shares items, so load() only appends and notifies.
        adapter = new ProfileStreamAdapter(this, items, this, true);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        load(profileUrl);
        // Both requests go out at once; neither waits for the other.
        load(wallUrl);
    }

    /**
     * Asks for the profile (profileUrl) or its first page of posts (wallUrl).
     */
    void load(final String url) {
        JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An error reply is ignored for both kinds of request and leaves the screen as
                    // it was.
                    if (response.getBoolean("error")) return;
                    // The URL the request was made for tells which kind of reply this is.
                    if (url.equals(profileUrl)) {
                        profile = new UserProfile(response);
                        showProfile();
                    } else {
                        JSONArray array = response.getJSONArray("items");
                        for (int i = 0; i < array.length(); i++) {
                            // Posts are appended, not replaced. load(wallUrl) is called only once,
                            // from onCreate.
                            items.add(new FeedItem(array.getJSONObject(i)));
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
                // A network failure of either request shows in the name field.
                fullName.setText(R.string.error_data_loading);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("profileId", Long.toString(profileId));
                // itemId is 0 in both requests.
                params.put("itemId", "0");
                return params;
            }
        };
        App.getInstance().addToRequestQueue(request);
    }

    void showProfile() {
        getSupportActionBar().setTitle(profile.fullName);
        fullName.setText(profile.fullName);
        username.setText("@" + profile.username);
        verifiedBadge.setVisibility(profile.isVerified() ? View.VISIBLE : View.GONE);
        // With no low-resolution photo address, the layout's photo stays. The default drawable
        // covers both loading and failure.
        if (profile.lowPhotoUrl != null && profile.lowPhotoUrl.length() > 0) {
            App.getInstance().getImageLoader().get(profile.lowPhotoUrl,
                    ImageLoader.getImageListener(photo, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
        }
        // Hidden on the user's own profile and shown on any other.
        followButton.setVisibility(profile.id == App.getInstance().accountId ? View.GONE : View.VISIBLE);
        showFollow();
    }

    void showFollow() {
        // Following shows black text on white; not following shows white text on pink.
        if (profile.follow) {
            followButton.setText(R.string.action_following);
            followButton.setTextColor(getResources().getColor(R.color.black));
            followButton.setBackgroundResource(R.drawable.button_white);
        } else {
            followButton.setText(R.string.action_follow);
            followButton.setTextColor(getResources().getColor(R.color.white));
            followButton.setBackgroundResource(R.drawable.button_pink);
        }
    }

    /**
     * The row's action icon shares the post.
     */
    @Override
    public void onActionIconClick(int position) {
        new ShareHelper(this).share(items.get(position));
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
