package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;

/** Profiles, likers and follows, notifications, items, images and messages, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PeopleAndItemsTest {

    @BeforeClass
    public static void startServers() {
        ApiServer.start();
    }

    /** Calls the stand-in as the given user (null: a guest); kv are more form fields. */
    static JSONObject call(String method, JSONObject user, Object... kv) throws Exception {
        StringBuilder body = new StringBuilder("apiVersion=v1.4.1");
        if (user != null) {
            body.append("&accountId=").append(user.getLong("accountId")).append("&accessToken=").append(user.getString("accessToken"));
        }
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://service.example/api/v1.4.1/method/" + method + ".inc.php").openConnection();
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** A new account: its sign-up reply, which App.applyAccountJson takes as a sign-in. */
    static JSONObject signUp(String fullname) throws Exception {
        return call("account.signUp", null, "username", "u" + System.nanoTime(), "fullname", fullname, "password", "secret1");
    }

    static long id(JSONObject user) throws Exception {
        return user.getLong("accountId");
    }

    static long ask(JSONObject user, String text) throws Exception {
        return call("question_item.new", user, "post", text).getLong("itemId");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int drawable(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void likersListsWhoLikedAndFollowsToggleBothWays() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone"), cat = signUp("Cat Moss");
        long question = ask(ann, "When do babies start to crawl?");
        call("items.like", bob, "itemId", question);
        call("items.like", cat, "itemId", question);
        App.getInstance().applyAccountJson(cat);

        Intent intent = new Intent().putExtra("itemId", question).putExtra("likesUrl", ApiUrls.questionItemLikesUrl);
        LikersActivity likers = start(LikersActivity.class, intent);
        final ListView list = (ListView) likers.findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 2);

        View own = row(list, 0), other = row(list, 1);
        assertEquals("Cat Moss", text(own, R.id.personFullName));
        assertEquals(View.GONE, own.findViewById(R.id.personFollowBtn).getVisibility());
        assertEquals("Bob Stone", text(other, R.id.personFullName));
        assertEquals("Follow", text(other, R.id.personFollowBtn));

        other.findViewById(R.id.personFollowBtn).performClick();
        assertEquals("Following", text(other, R.id.personFollowBtn));
        Wait.until(() -> call("profile.get", cat, "profileId", id(bob)).getBoolean("follow"));
        other.findViewById(R.id.personFollowBtn).performClick();
        assertEquals("Follow", text(other, R.id.personFollowBtn));
        Wait.until(() -> !call("profile.get", cat, "profileId", id(bob)).getBoolean("follow"));

        shadowOf(list).performItemClick(1);
        assertEquals(id(bob), shadowOf(likers).getNextStartedActivity().getLongExtra("profileId", 0));
    }

    @Test
    public void followNeedsSignIn() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        long question = ask(ann, "Is colic normal?");
        call("items.like", bob, "itemId", question);

        LikersActivity likers = start(LikersActivity.class, new Intent().putExtra("itemId", question)
                .putExtra("likesUrl", ApiUrls.itemLikesUrl));
        final ListView list = (ListView) likers.findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.personFollowBtn).performClick();
        assertEquals(likers.getString(R.string.login_alert_follow), alertMessage());
        assertFalse(call("profile.get", bob, "profileId", id(bob)).getLong("followersCount") > 0);
    }
}
