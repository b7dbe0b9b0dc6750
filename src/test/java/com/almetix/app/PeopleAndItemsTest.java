/*
 * Drives the app's screens under Robolectric against ApiServer, which is started once for the
 * class, and checks both what the views show and what the server holds afterwards. Data is set up
 * through `call`, which posts form fields over HTTPS as a given account or as a guest; `signUp`
 * creates a fresh account whose reply App.applyAccountJson takes as the signed-in user. Screens
 * are built with Robolectric, list rows are read by asking each adapter for a new view, dialogs
 * are driven through their fragment tags, and asynchronous results are awaited with Wait.until
 * before asserting. Intents a screen starts are popped with getNextStartedActivity and, where the
 * next screen matters, built from that same intent.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.adapter.ChatAdapter;
import com.almetix.app.adapter.NotifyListAdapter;
import com.almetix.app.adapter.UserListAdapter;
import com.almetix.app.chat.UserProfile;
import com.almetix.app.chat.NotificationItem;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;

/** Profiles, likers and follows, notifications, items, images and messages, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PeopleAndItemsTest {

    /**
     * ApiServer.start runs once before any test in the class, and every `call` and every request
     * the screens make goes to it, so each test works with fresh accounts made by signUp.
     */
    @BeforeClass
    public static void startServers() {
        ApiServer.start();
    }

    /** Calls the stand-in as the given user (null: a guest); kv are more form fields. */
    static JSONObject call(String method, JSONObject user, Object... kv) throws Exception {
        // Every body starts with the API version; a signed-in call adds the account id and access
        // token from the sign-up or sign-in reply, and a guest call sends neither.
        StringBuilder body = new StringBuilder("apiVersion=v1.4.1");
        if (user != null) {
            body.append("&accountId=").append(user.getLong("accountId")).append("&accessToken=").append(user.getString("accessToken"));
        }
        // kv alternates names and values; only the values are URL-encoded, and an odd count throws
        // at kv[i + 1]. For example call("items.like", bob, "itemId", 42) sends
        // "apiVersion=v1.4.1&accountId=…&accessToken=…&itemId=42".
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        // The method name picks the script, so "items.like" posts to items.like.inc.php under the
        // method path; the 20-second read timeout bounds a reply that never comes.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://service.example/api/v1.4.1/method/" + method + ".inc.php").openConnection();
        c.setReadTimeout(20000);
        // setDoOutput makes the write below send the form as a POST body, and the body is written
        // and closed before the reply is read.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reads until read returns a non-positive count, which is -1 at end of stream, so the
            // whole reply is collected before it is decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
        }
        // The reply must be a single JSON object; any other text throws JSONException out of the
        // test.
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** A new account: its sign-up reply, which App.applyAccountJson takes as a sign-in. */
    static JSONObject signUp(String fullname) throws Exception {
        // nanoTime makes each username new, so tests that sign up several people never clash; the
        // fixed password is the one the notifications test signs in with again.
        return call("account.signUp", null, "username", "u" + System.nanoTime(), "fullname", fullname, "password", "secret1");
    }

    static long id(JSONObject user) throws Exception {
        return user.getLong("accountId");
    }

    /**
     * Returns the new item's id from the reply's itemId, which later calls pass back as itemId.
     */
    static long ask(JSONObject user, String text) throws Exception {
        return call("question_item.new", user, "post", text).getLong("itemId");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the last one; the class name is checked before the same intent, with its
        // extras, builds the screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row on every call, so a row fetched
        // once keeps its own state, and tests fetch it again to see what the adapter now binds.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int drawable(View view, int id) {
        // getCreatedFromResId gives the resource id a drawable was loaded from, which the tests
        // compare against R.drawable ids such as the like icons and the default photo.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether the view shows a loaded photo; Volley hands loaded images out 100 ms late. */
    static boolean loaded(View view, int id) {
        // Idling the main looper for 100 ms on every check lets the delayed delivery run, so this
        // is meant to be polled inside Wait.until.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return drawable(view, id) != R.drawable.profile_default_photo;
    }

    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the newest dialog, which is where the sign-in alerts show
        // their text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks row n of the list dialog shown under the tag, then presses its OK button if it has one. */
    static void pick(Activity activity, String tag, int n) {
        // A click only queues the dialog fragment's transaction; running pending transactions
        // first lets findFragmentByTag find it.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView choices = dialog.getListView();
        // A hidden OK button marks a plain list where a tap chooses at once; a visible one marks a
        // single-choice list, so the row is checked and OK is pressed instead.
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != View.VISIBLE) {
            choices.performItemClick(choices.getAdapter().getView(n, null, choices), n, n);
        } else {
            choices.setItemChecked(n, true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling runs the work the choice posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm(Activity activity, String tag) {
        // Same lookup as pick, for a yes/no dialog whose OK button carries out the action.
        activity.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out at its end, as scrolling there does; that is when lists ask for their next page. */
    static void scrollToEnd(ListView list) {
        // setSelection only requests a layout, so the explicit measure and layout at an exact 720
        // by 1280 are what place the rows at the list's end.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    static MainActivity openRow(Intent intent, int row) {
        // tapDrawerRow picks a drawer row by position; in these tests row 3 opens the questions
        // list, row 4 notifications and row 5 messages, and extras on the intent change what the
        // questions screen shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivityTest.tapDrawerRow(main, row);
        return main;
    }

    static Fragment shown(MainActivity main) {
        // Drawer rows swap their fragment into container_body, so this returns whichever screen
        // the last tap showed.
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static String title(Activity activity) {
        // Titles are read from the support action bar, so the activity must be an
        // AppCompatActivity or the cast throws.
        return ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void likersListsWhoLikedAndFollowsToggleBothWays() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone"), cat = signUp("Cat Moss");
        long question = ask(ann, "When do babies start to crawl?");
        call("items.like", bob, "itemId", question);
        call("items.like", cat, "itemId", question);
        // Cat is signed in, so Cat's own row must hide the follow button while Bob's row offers
        // Follow.
        App.getInstance().applyAccountJson(cat);

        Intent intent = new Intent().putExtra("itemId", question).putExtra("likesUrl", ApiUrls.questionItemLikesUrl);
        LikersActivity likers = start(LikersActivity.class, intent);
        final ListView list = (ListView) likers.findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 2);

        // Cat liked after Bob and is expected in row 0.
        View own = row(list, 0), other = row(list, 1);
        assertEquals("Cat Moss", text(own, R.id.personFullName));
        assertEquals(View.GONE, own.findViewById(R.id.personFollowBtn).getVisibility());
        assertEquals("Bob Stone", text(other, R.id.personFullName));
        assertEquals("Follow", text(other, R.id.personFollowBtn));

        // The button text flips at once on the same row view, but the follow reaches the server
        // later, so the next line polls profile.get as Cat until Bob shows as followed.
        other.findViewById(R.id.personFollowBtn).performClick();
        assertEquals("Following", text(other, R.id.personFollowBtn));
        Wait.until(() -> call("profile.get", cat, "profileId", id(bob)).getBoolean("follow"));
        other.findViewById(R.id.personFollowBtn).performClick();
        // Row 1 is read afresh, so this checks what the adapter now binds, not only the clicked
        // view.
        assertEquals("Follow", text(row(list, 1), R.id.personFollowBtn));
        Wait.until(() -> !call("profile.get", cat, "profileId", id(bob)).getBoolean("follow"));

        // A row tap starts ProfileActivity with the liker's account id as profileId.
        shadowOf(list).performItemClick(1);
        assertEquals(id(bob), shadowOf(likers).getNextStartedActivity().getLongExtra("profileId", 0));
    }

    /** A person row reused for someone with no photo address shows the default photo, not the last one's. */
    @Test
    public void rowOfPersonWithoutPhotoShowsTheDefault() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first person has a photo address; the second row is fetched with the first row
        // as convertView, and it must reset the image to the default instead of keeping the loaded
        // photo.
        UserProfile pictured = new UserProfile();
        pictured.lowPhotoUrl = "https://service.example/img/profile/1.png";
        List<UserProfile> people = Arrays.asList(pictured, new UserProfile());
        ListView list = new ListView(main);

        UserListAdapter users = new UserListAdapter(main, people);
        final View row = users.getView(0, null, list);
        Wait.until(() -> loaded(row, R.id.personPhoto));
        assertEquals(R.drawable.profile_default_photo, drawable(users.getView(1, row, list), R.id.personPhoto));

        // The chat adapter is checked the same way, by binding one view holder to position 0,
        // waiting for the photo, and then binding it to position 1.
        ChatAdapter chats = new ChatAdapter(main, people, null);
        final ChatAdapter.ChatViewHolder chat = chats.onCreateViewHolder(list, 0);
        chats.onBindViewHolder(chat, 0);
        Wait.until(() -> loaded(chat.itemView, R.id.chatOpponent));
        chats.onBindViewHolder(chat, 1);
        assertEquals(R.drawable.profile_default_photo, drawable(chat.itemView, R.id.chatOpponent));
    }

    @Test
    public void followNeedsSignIn() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        long question = ask(ann, "Is colic normal?");
        call("items.like", bob, "itemId", question);

        // Nobody is signed in here, so tapping Follow must show the sign-in alert and leave Bob
        // with no followers on the server.
        LikersActivity likers = start(LikersActivity.class, new Intent().putExtra("itemId", question)
                .putExtra("likesUrl", ApiUrls.itemLikesUrl));
        final ListView list = (ListView) likers.findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.personFollowBtn).performClick();
        assertEquals(likers.getString(R.string.login_alert_follow), alertMessage());
        assertFalse(call("profile.get", bob, "profileId", id(bob)).getLong("followersCount") > 0);
    }

    /** Job 1: my questions from the drawer; the like icon, label and button toggle; own rows offer remove. */
    @Test
    public void myQuestionsListLikeAndRemove() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        ask(ann, "How long should a newborn sleep?");
        ask(bob, "Bob asks something else");
        // Ann signs in after both have asked, and only her one question must be listed.
        App.getInstance().applyAccountJson(ann);

        MainActivity main = openRow(new Intent(), 3);
        final MyQuestionsFragment fragment = (MyQuestionsFragment) shown(main);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("My Questions", title(main));
        assertEquals("How long should a newborn sleep?", text(row(list, 0), R.id.itemPost));

        // Three controls toggle the same like (the icon, the label, and the first child of the
        // like button), taking likesCount to 1, 0 and 1, with perk_active1 shown while liked and
        // perk when not.
        row(list, 0).findViewById(R.id.itemLike).performClick();
        Wait.until(() -> fragment.items.get(0).likesCount == 1);
        assertEquals(R.drawable.perk_active1, drawable(row(list, 0), R.id.itemLike));
        row(list, 0).findViewById(R.id.likeLabel).performClick();
        Wait.until(() -> fragment.items.get(0).likesCount == 0);
        assertEquals(R.drawable.perk, drawable(row(list, 0), R.id.itemLike));
        ((ViewGroup) row(list, 0).findViewById(R.id.itemLikeButton)).getChildAt(0).performClick();
        Wait.until(() -> fragment.items.get(0).likesCount == 1);

        // Own rows open alert_my_post_action, whose row 0 removes the post once the delete dialog
        // is confirmed; the row disappears and the empty message shows at once, while the server's
        // deletion is awaited separately.
        row(list, 0).findViewById(R.id.itemAction).performClick();
        pick(main, "alert_my_post_action", 0);
        confirm(main, "alert_dialog_post_delete");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.no_questions_yet), text(fragment.getView(), R.id.message));
        Wait.until(() -> call("my_questions.get", ann, "profileId", id(ann)).getJSONArray("posts").length() == 0);
    }

    /** Job 1 for another user's questions, signed out: their name in the title, sign-in asked to like or report. */
    @Test
    public void someonesQuestionsSignedOut() throws Exception {
        JSONObject ann = signUp("Ann Lee");
        ask(ann, "Is it normal that my baby hiccups?");

        // Passing profileId and fullname shows that person's questions, titled with the name; when
        // signed out, liking and reporting (row 0 of alert_post_action) each show a sign-in alert.
        MainActivity main = openRow(new Intent().putExtra("profileId", id(ann)).putExtra("fullname", "Ann Lee"), 3);
        final ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ann Lee's Questions", title(main));

        row(list, 0).findViewById(R.id.itemLike).performClick();
        assertEquals(main.getString(R.string.login_alert_like), alertMessage());
        row(list, 0).findViewById(R.id.itemAction).performClick();
        pick(main, "alert_post_action", 0);
        assertEquals(main.getString(R.string.login_alert_report2), alertMessage());
    }

    /** An account without questions gets its list screen with the message, not an endless loading screen. */
    @Test
    public void noQuestionsYet() throws Exception {
        App.getInstance().applyAccountJson(signUp("Ann Lee"));
        final MyQuestionsFragment fragment = (MyQuestionsFragment) shown(openRow(new Intent(), 3));
        // The list must reach its content container with loading hidden even when the first page
        // is empty.
        Wait.until(() -> fragment.contentContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.loadingScreen.getVisibility());
        assertEquals(fragment.getString(R.string.no_questions_yet), text(fragment.getView(), R.id.message));
    }

    /** A list asks for its next page only while the last page was full: 21 questions are two pages, then no more. */
    @Test
    public void pagingEndsAfterTheLastPage() throws Exception {
        JSONObject ann = signUp("Ann Lee");
        // The tag carries the account id, so the hashtag feed below holds only this account's 21
        // questions.
        String tag = "#page" + id(ann);
        for (int i = 1; i <= 21; i++) ask(ann, "Question " + i + " " + tag);
        App.getInstance().applyAccountJson(ann);

        MainActivity main = openRow(new Intent(), 3);
        final MyQuestionsFragment fragment = (MyQuestionsFragment) shown(main);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        // A full first page is 20 rows; scrolling to its end starts a load at once, which the
        // refresh indicator shows.
        Wait.until(() -> list.getAdapter().getCount() == 20);
        scrollToEnd(list);
        assertTrue(fragment.refreshLayout.isRefreshing());
        Wait.until(() -> list.getAdapter().getCount() == 21 && !fragment.refreshLayout.isRefreshing());
        // The list runs newest first, so the single row of page two is the first question asked.
        assertEquals("Question 1 " + tag, fragment.items.get(20).post);
        // Page two held one row, fewer than 20, so scrolling again must not start another load.
        scrollToEnd(list);
        assertFalse(fragment.refreshLayout.isRefreshing());

        // The hashtag feed pages the same way, also after a recreation (a turn of the device).
        ActivityController<HashtagsActivity> feed = Robolectric.buildActivity(HashtagsActivity.class, new Intent().putExtra("hashtag", tag)).setup();
        Wait.until(() -> ((HashtagFragment) feed.get().currentFragment).posts.size() == 20);
        // recreate builds a new activity, so the fragment is looked up again through
        // currentFragment, and its second page must still load after the turn.
        feed.recreate();
        scrollToEnd(((HashtagFragment) feed.get().currentFragment).postList);
        Wait.until(() -> ((HashtagFragment) feed.get().currentFragment).posts.size() == 21);
    }

    /** Job 2: a hashtag in a post opens its feed; likes toggle with counts; remove, copy link, report, edit. */
    @Test
    public void hashtagFeed() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        long annsQuestion = ask(ann, "Best toys for #teething?");
        ask(ann, "Night feeds #sleep");
        ask(bob, "Cold hands when #teething");
        App.getInstance().applyAccountJson(ann);
        ask(ann, "Does #teething cause fever?");

        MainActivity main = openRow(new Intent(), 3);
        final ListView mine = (ListView) shown(main).getView().findViewById(R.id.listView);
        // Ann's list runs newest first, so row 2 is "Best toys for #teething?"; its first
        // clickable span is the hashtag, which starts HashtagsActivity for it.
        Wait.until(() -> mine.getAdapter().getCount() == 3);
        TextView post = (TextView) row(mine, 2).findViewById(R.id.itemPost);
        ((Spanned) post.getText()).getSpans(0, post.length(), ClickableSpan.class)[0].onClick(post);
        HashtagsActivity tag = next(main, HashtagsActivity.class);
        assertEquals("#teething", title(tag));
        final HashtagFragment fragment = (HashtagFragment) tag.currentFragment;
        final ListView list = fragment.postList;
        // The feed holds the three #teething posts newest first, which puts Bob's in row 1.
        Wait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Cold hands when #teething", fragment.posts.get(1).post);

        // Like, unlike and like again through the icon and the label; the waits read the count
        // text and the post's likesCount and myLike.
        row(list, 1).findViewById(R.id.itemLike).performClick();
        Wait.until(() -> "1".equals(text(row(list, 1), R.id.itemLikesCount)));
        row(list, 1).findViewById(R.id.likeLabel).performClick();
        Wait.until(() -> fragment.posts.get(1).likesCount == 0 && !fragment.posts.get(1).myLike);
        row(list, 1).findViewById(R.id.itemLike).performClick();
        Wait.until(() -> fragment.posts.get(1).likesCount == 1);
        // Tapping a post's count opens LikersActivity with itemLikesUrl.
        row(list, 1).findViewById(R.id.itemLikesCount).performClick();
        Intent likers = shadowOf(tag).getNextStartedActivity();
        assertEquals(LikersActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals(ApiUrls.itemLikesUrl, likers.getStringExtra("likesUrl"));

        // On Bob's post, alert_post_action row 2 copies the post's link to the clipboard, and row
        // 0 opens the report dialog, whose row 2 is picked as the reason.
        row(list, 1).findViewById(R.id.itemAction).performClick();
        pick(tag, "alert_post_action", 2);
        assertEquals("https://service.example/item/" + fragment.posts.get(1).id, ((ClipboardManager) tag.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        row(list, 1).findViewById(R.id.itemAction).performClick();
        pick(tag, "alert_post_action", 0);
        pick(tag, "alert_dialog_post_report", 2);

        // On Ann's newest post, alert_my_post_action row 1 starts EditItemActivity, prefilled with
        // the post's text.
        row(list, 0).findViewById(R.id.itemAction).performClick();
        pick(tag, "alert_my_post_action", 1);
        Intent edit = shadowOf(tag).getNextStartedActivity();
        EditItemActivity editor = start(EditItemActivity.class, edit);
        assertEquals("Does #teething cause fever?", text(editor.getWindow().getDecorView(), R.id.edit_text));
        ((TextView) editor.findViewById(R.id.edit_text)).setText("Does #teething cause a fever?");
        editor.findViewById(R.id.save_item).performClick();
        Wait.until(editor::isFinishing);
        // Robolectric does not pass the editor's result to the feed by itself, so the result
        // intent is handed over by hand before the row is checked.
        shadowOf(tag).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Does #teething cause a fever?", text(row(list, 0), R.id.itemPost));
        assertEquals("Does #teething cause a fever?", call("hashtags.get", ann, "hashtag", "#teething").getJSONArray("posts").getJSONObject(0).getString("post"));
        // Row 2 is Ann's oldest post, annsQuestion; deleting it leaves two rows, and item.get for
        // its id then answers with error true.
        row(list, 2).findViewById(R.id.itemAction).performClick();
        pick(tag, "alert_my_post_action", 0);
        confirm(tag, "alert_dialog_post_delete");
        assertEquals(2, list.getAdapter().getCount());
        Wait.until(() -> call("hashtags.get", ann, "hashtag", "#teething").getJSONArray("posts").length() == 2);
        assertTrue(call("item.get", ann, "itemId", annsQuestion).getBoolean("error"));
    }

    /** Job 3: the drawer's count, the list with each kind's text, the count cleared, taps open what they name. */
    @Test
    public void notificationsOfLikesFollowsAndComments() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        long question = ask(ann, "When do first teeth come?");
        call("items.like", bob, "itemId", question);
        // Bob likes, follows and comments, which gives Ann three notifications.
        call("profile.follow", bob, "profileId", id(ann));
        call("comments.new", bob, "itemId", question, "commentText", "Around six months");
        // Ann signs in again with the username from her sign-up reply and the shared password, so
        // the applied account comes from a sign-in made after Bob's actions.
        App.getInstance().applyAccountJson(call("account.signIn", null, "username", ann.getJSONArray("account").getJSONObject(0).getString("username"), "password", "secret1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets MainActivity run the work it posted at start before the badge is read, which
        // must show 3.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_badge).isVisible());
        assertEquals("3", menu.findItem(R.id.menu_badge).getTitle().toString());
        // Expected newest first: the comment, the follow, the like. Opening the list sets
        // notificationsCount to 0, and after another idle the badge is hidden.
        MainActivityTest.tapDrawerRow(main, 4);
        final ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        Wait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Bob Stone commented on your post", text(row(list, 0), R.id.notifyTitle));
        assertEquals("Bob Stone started following you", text(row(list, 1), R.id.notifyTitle));
        assertEquals("Bob Stone likes your post", text(row(list, 2), R.id.notifyTitle));
        assertEquals(0, App.getInstance().notificationsCount);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_badge).isVisible());

        // Row 1 (the follow) opens Bob's profile, row 2 (the like) opens the question by its
        // itemId, and the author view of row 0 also opens Bob's profile.
        shadowOf(list).performItemClick(1);
        assertEquals(id(bob), shadowOf(main).getNextStartedActivity().getLongExtra("profileId", 0));
        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewQuestionItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(question, opened.getLongExtra("itemId", 0));
        row(list, 0).findViewById(R.id.notifyAuthor).performClick();
        assertEquals(id(bob), shadowOf(main).getNextStartedActivity().getLongExtra("profileId", 0));
    }

    /** Each notification type's text and what a tap on it opens. */
    @Test
    public void eachNotificationTypeHasItsTextAndTarget() throws Exception {
        // Each row gives the type, postType and questionFlag fed to NotificationItem, the text
        // expected after the sender's name, and the activity a tap starts, or null where nothing
        // starts.
        String[][] kinds = {
                // type, postType, questionFlag, label, screen opened (none: nothing)
                {"0", "1", "1", "found your answer helpful", "ViewQuestionItemActivity"},
                {"0", "0", "0", "likes your post", "ViewItemActivity"},
                {"1", "0", "0", "started following you", "ProfileActivity"},
                {"3", "1", "1", "answered your question", "ViewQuestionItemActivity"},
                {"3", "0", "0", "commented on your post", "ViewItemActivity"},
                {"4", "0", "1", "replied to your comment", "ViewQuestionItemActivity"},
                {"6", "0", "0", "sent you a gift", null},
                {"7", "0", "0", "commented on your post", "ViewImageActivity"},
                {"8", "0", "0", "replied to your comment", "ViewImageActivity"},
                {"9", "0", "0", "likes your photo", "ViewImageActivity"},
                {"10", "1", "1", "also answered a question you answered", "ViewQuestionItemActivity"},
                {"11", "1", "1", "follows your question", "ViewQuestionItemActivity"},
                {"11", "0", "0", "started following you", "ViewItemActivity"},
        };
        // Every item points at item 77 and profile 5 from sender "Dee", so the target check only
        // needs to know whether the screen takes profileId or itemId.
        ArrayList<NotificationItem> items = new ArrayList<>();
        for (String[] kind : kinds) {
            items.add(new NotificationItem(new JSONObject().put("type", Integer.parseInt(kind[0])).put("postType", Integer.parseInt(kind[1]))
                    .put("questionFlag", Integer.parseInt(kind[2])).put("accessMode", 0).put("itemId", 77).put("profileId", 5).put("fromUserId", 5)
                    .put("fromUserFullname", "Dee").put("fromUserPhotoUrl", "").put("timeAgo", "just now")));
        }
        App.getInstance().applyAccountJson(signUp("Eve Hart"));
        MainActivity main = openRow(new Intent(), 4);
        ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        // The screen's adapter is replaced with one over these items, so the rows come from the
        // table and not from the server.
        list.setAdapter(new NotifyListAdapter(main, items));
        for (int i = 0; i < kinds.length; i++) {
            // The type is the assert message, so a failure names the row; because
            // getNextStartedActivity removes what it returns, each tap is judged alone, and a type
            // that starts nothing yields null.
            assertEquals(kinds[i][0], "Dee " + kinds[i][3], text(row(list, i), R.id.notifyTitle));
            list.performItemClick(row(list, i), i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (kinds[i][4] == null) {
                assertEquals(null, opened);
            } else {
                assertEquals(kinds[i][0], "com.almetix.app." + kinds[i][4], opened.getComponent().getClassName());
                // ProfileActivity must receive profileId 5, and every other screen itemId 77.
                assertEquals(kinds[i][4].equals("ProfileActivity") ? 5 : 77, opened.getLongExtra(kinds[i][4].equals("ProfileActivity") ? "profileId" : "itemId", 0));
            }
        }
    }

    /** Job 7: a photo notification opens the photo with its likes count, which lists who liked it. */
    @Test
    public void photoFromANotification() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone"), cat = signUp("Cat Moss");
        // The item is made with ask and liked by Bob and Cat, then reached through a hand-built
        // type 9 notification, which opens ViewImageActivity.
        long photo = ask(ann, "Our first walk");
        call("items.like", bob, "itemId", photo);
        call("items.like", cat, "itemId", photo);
        App.getInstance().applyAccountJson(ann);
        MainActivity main = openRow(new Intent(), 4);
        ListView list = (ListView) shown(main).getView().findViewById(R.id.listView);
        ArrayList<NotificationItem> items = new ArrayList<>();
        items.add(new NotificationItem(new JSONObject().put("type", 9).put("postType", 0).put("questionFlag", 0).put("accessMode", 0)
                .put("itemId", photo).put("profileId", id(cat)).put("fromUserId", id(cat)).put("fromUserFullname", "Cat Moss").put("fromUserPhotoUrl", "").put("timeAgo", "")));
        list.setAdapter(new NotifyListAdapter(main, items));
        list.performItemClick(row(list, 0), 0, 0);

        final ViewImageActivity image = next(main, ViewImageActivity.class);
        // The screen shows "2 likes" once it has loaded; tapping the count opens LikersActivity,
        // where Cat, the later liker, is expected in row 0.
        Wait.until(() -> text(image.getWindow().getDecorView(), R.id.itemLikesCount).equals("2 likes"));
        assertEquals("Ann Lee", text(image.getWindow().getDecorView(), R.id.itemAuthor));
        image.findViewById(R.id.itemLikesCount).performClick();
        LikersActivity likers = next(image, LikersActivity.class);
        final ListView people = (ListView) likers.findViewById(R.id.listView);
        Wait.until(() -> people.getAdapter().getCount() == 2);
        assertEquals("Cat Moss", text(row(people, 0), R.id.personFullName));
    }

    /** Jobs 5 and 6: a profile with its posts, follow, the three like families; a post opens with its comments. */
    @Test
    public void profileFollowPostsAndComments() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        ask(ann, "Swaddle or sleeping bag?");
        long question = ask(ann, "Which car seat do you use?");
        // Bob views Ann's profile, so the follow button shows and toggles as in the likers test.
        App.getInstance().applyAccountJson(bob);

        final ProfileActivity profile = start(ProfileActivity.class, new Intent().putExtra("profileId", id(ann)));
        final ListView posts = (ListView) profile.findViewById(R.id.listView);
        Wait.until(() -> posts.getAdapter().getCount() == 2 && "Ann Lee".equals(title(profile)));
        View page = profile.getWindow().getDecorView();
        // The username is shown with a leading @ and is taken from the account array of the
        // sign-up reply.
        assertEquals("@" + ann.getJSONArray("account").getJSONObject(0).getString("username"), text(page, R.id.profileUsername));
        assertEquals(View.GONE, page.findViewById(R.id.verify_badge).getVisibility());
        assertEquals("Follow", text(page, R.id.profileFollowBtn));
        page.findViewById(R.id.profileFollowBtn).performClick();
        assertEquals("Following", text(page, R.id.profileFollowBtn));
        Wait.until(() -> call("profile.get", bob, "profileId", id(ann)).getBoolean("follow"));

        ((ViewGroup) row(posts, 0).findViewById(R.id.itemLikeButton)).getChildAt(0).performClick();
        Wait.until(() -> "1".equals(text(row(posts, 0), R.id.itemLikesCount)));
        row(posts, 0).findViewById(R.id.itemLike).performClick();
        Wait.until(() -> "0".equals(text(row(posts, 0), R.id.itemLikesCount)));
        row(posts, 0).findViewById(R.id.likeLabel).performClick();
        Wait.until(() -> "1".equals(text(row(posts, 0), R.id.itemLikesCount)));

        // The comment control opens ViewItemActivity for that post, whose counts line reads "1
        // likes, 0 comments" before sending.
        row(posts, 0).findViewById(R.id.itemComment).performClick();
        final ViewItemActivity item = next(profile, ViewItemActivity.class);
        final View screen = item.getWindow().getDecorView();
        Wait.until(() -> text(screen, R.id.itemPost).equals("Which car seat do you use?"));
        assertEquals("Ann Lee", text(screen, R.id.itemAuthor));
        assertEquals("1 likes, 0 comments", text(screen, R.id.itemLikesCount));
        ((TextView) item.findViewById(R.id.commentText)).setText("The one that fits your car");
        // Sending adds a row under Bob's name and updates the counts line to one comment, and the
        // server's item.get then holds the text.
        item.findViewById(R.id.sendComment).performClick();
        final ListView comments = (ListView) item.findViewById(R.id.listView);
        Wait.until(() -> comments.getAdapter().getCount() == 1);
        assertEquals("Bob Stone", text(row(comments, 0), android.R.id.text1));
        assertEquals("1 likes, 1 comments", text(screen, R.id.itemLikesCount));
        assertEquals("The one that fits your car", call("item.get", ann, "itemId", question).getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    /** Job 5 for one's own profile, from the drawer header: no follow button. */
    @Test
    public void ownProfileFromTheDrawer() throws Exception {
        JSONObject ann = signUp("Ann Lee");
        App.getInstance().applyAccountJson(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer header's view_profile starts ProfileActivity for the signed-in account, which
        // must hide the follow button.
        main.findViewById(R.id.view_profile).performClick();
        final ProfileActivity profile = next(main, ProfileActivity.class);
        Wait.until(() -> "Ann Lee".equals(text(profile.getWindow().getDecorView(), R.id.profileFullname)));
        assertEquals(View.GONE, profile.findViewById(R.id.profileFollowBtn).getVisibility());
    }

    /** Job 8: messages from the drawer: the conversations, one opened, a reply sent; the avatar opens the profile. */
    @Test
    public void messages() throws Exception {
        JSONObject ann = signUp("Ann Lee"), bob = signUp("Bob Stone");
        // Bob's one message gives Ann one conversation with one unread message.
        call("msg.new", bob, "profileId", id(ann), "messageText", "Hi Ann, how is the baby?");
        App.getInstance().applyAccountJson(ann);

        MainActivity main = openRow(new Intent(), 5);
        final RecyclerView chats = (RecyclerView) shown(main).getView().findViewById(R.id.recyclerView);
        Wait.until(() -> chats.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no view holders until it is measured and laid out, so the exact
        // 720 by 1280 pass must come before findViewHolderForAdapterPosition.
        chats.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        chats.layout(0, 0, 720, 1280);
        View chat = chats.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bob Stone", text(chat, R.id.chatOpponentFullname));
        assertEquals("Hi Ann, how is the baby?", text(chat, R.id.chatLastMessage));
        assertEquals("1", text(chat, R.id.chatNewMessagesCount));
        // The opponent's avatar opens Bob's profile, and a tap on the row itself opens
        // ChatActivity titled with his name.
        chat.findViewById(R.id.chatOpponent).performClick();
        assertEquals(id(bob), shadowOf(main).getNextStartedActivity().getLongExtra("profileId", 0));

        chat.performClick();
        final ChatActivity conversation = next(main, ChatActivity.class);
        assertEquals("Bob Stone", title(conversation));
        final ListView messages = (ListView) conversation.findViewById(R.id.listView);
        Wait.until(() -> messages.getAdapter().getCount() == 1);
        ((TextView) conversation.findViewById(R.id.messageText)).setText("Sleeping well, thanks!");
        // The reply shows as row 1 with its text in text2, and chat.get as Bob lists it second,
        // from Ann.
        conversation.findViewById(R.id.sendMessage).performClick();
        Wait.until(() -> messages.getAdapter().getCount() == 2);
        assertEquals("Sleeping well, thanks!", text(row(messages, 1), android.R.id.text2));
        JSONArray both = call("chat.get", bob, "profileId", id(ann)).getJSONArray("messages");
        assertEquals("Ann Lee", both.getJSONObject(1).getString("fromUserFullname"));
    }
}
