/*
 * End-to-end Robolectric tests of the question screens, with requests sent through App's Volley
 * queue. call() sends an API method with the current account's apiVersion, accountId and
 * accessToken and returns the reply once a listener sets it. signIn() creates a fresh account and
 * applies it to App, and openQuestions() opens drawer row 2 and waits for the first load to
 * finish. Tests then drive rows with tap, drag and pickMenu, follow the intents the activity
 * starts, and re-read server state through call() to check that edits, likes and removals arrived.
 * Account state lives in the App singleton, so tests that need an account sign in before building
 * their activity.
 */
package com.almetix.app;

import static com.almetix.app.QnaRulesTest.row;
import static com.almetix.app.QnaRulesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.adapter.ItemAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.util.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;

/** The question screens from the app's start (drawer row 2), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QnaTest {

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any test method.
        ApiServer.start();
    }

    /** Calls an API method with the signed-in account's credentials and returns its reply. */
    static JSONObject call(String method, String... keyValues) throws Exception {
        final Map<String, String> params = new HashMap<>();
        // Credentials are read from App at call time, so a call made after signIn acts as the
        // account that signIn applied last.
        params.put("apiVersion", App.getInstance().apiVersion);
        params.put("accountId", Long.toString(App.getInstance().accountId));
        params.put("accessToken", App.getInstance().accessToken);
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues are read in pairs as key, value; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // A one-slot array lets the lambdas store the reply; null means none yet. An error stores
        // an empty JSONObject, so a failed call returns {} and a caller's getLong on it throws
        // JSONException.
        final JSONObject[] reply = new JSONObject[1];
        // The URL is built from the method name, e.g. "account.signUp" gives
        // .../method/account.signUp.inc.php, and getParams is overridden to hand Volley the map
        // above.
        App.getInstance().addToRequestQueue(new JsonObjectRequest(
                "https://service.example/api/v1.4.1/method/" + method + ".inc.php",
                response -> reply[0] = response, error -> reply[0] = new JSONObject()) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
        // The test goes on only after one of the two listeners has set reply[0].
        Wait.until(() -> reply[0] != null);
        return reply[0];
    }

    /** Signs a new account up and in, the way the sign-in screen applies the reply. */
    static long signIn(String name) throws Exception {
        // Appending nanoTime modulo 100000000 adds up to eight digits, e.g. "Stream12345678", so
        // accounts made by different tests rarely share a username.
        String username = name + System.nanoTime() % 100000000;
        JSONObject reply = call("account.signUp", "username", username, "fullname", name, "password", "secret1");
        // applyAccountJson must accept the sign-up reply; it sets App's accountId, which is
        // returned here and sent by later calls.
        assertTrue(App.getInstance().applyAccountJson(reply));
        return App.getInstance().accountId;
    }

    static QnaFragment openQuestions(MainActivity activity) throws Exception {
        MainActivityTest.tapDrawerRow(activity, 2);
        // The drawer tap puts the questions fragment into container_body; the cast fails if
        // another fragment is shown there.
        QnaFragment fragment = (QnaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Refreshing ends when the first load is done, so items is filled before any test reads
        // it.
        Wait.until(() -> !fragment.refreshLayout.isRefreshing());
        return fragment;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** A finger pulling the list up, as to see more. */
    static void drag(View list) {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px pull the finger 200 px up, far past the touch slop, so the list
            // scrolls as from a real drag.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's "⋮" menu and picks the entry with the given title. */
    static void pickMenu(View row, String title) {
        tap(row.findViewById(R.id.itemMenuButton));
        // The popup menu opens in a window of its own, so the last view in Robolectric's window
        // manager is the menu just opened; listIn then finds its ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(row.getContext().getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView entries = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(title)) {
                // A null view is enough here: the ListView passes position i and id i to its item
                // click listener.
                entries.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no entry's title matches, e.g. an entry the row's menu does not offer for
        // this item.
        throw new AssertionError("no menu entry " + title);
    }

    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop also checks instanceof, so a leaf that is not a ListView ends the search with
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    static void tapDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This casts to the platform AlertDialog, unlike the support dialog QnaRulesTest expects,
        // so the dialogs it is used on must be platform ones.
        tap(((AlertDialog) dialog).getButton(which));
    }

    /** Job 1: the stream loads, pages at its end, refreshes, shows the ad slot; own photo opens own profile. */
    @Test
    public void questionStreamLoadsPagesAndRefreshes() throws Exception {
        long me = signIn("Stream");
        // 21 questions are one more than the 20 the first load holds, so a further page must
        // exist.
        for (int i = 0; i < 21; i++) {
            call("question_item.new", "post", "stream question " + me + " #" + i);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(20, openQuestions(controller.get()).items.size());
        // A recreation (a turn of the device) keeps the list and that more pages may follow.
        controller.recreate();
        MainActivity activity = controller.get();
        // The recreated activity has its own fragment; the reference taken before recreate()
        // belongs to the destroyed one.
        QnaFragment fragment = activity.shownQna();

        assertEquals(20, fragment.items.size());
        // The newest question, #20, is at position 0, so the stream is newest first and after
        // paging #0 lands at index 20.
        assertEquals("stream question " + me + " #20", text(row(list(activity), 0), R.id.item_post_text));
        // Scrolling to the last loaded row first puts the list at its end, where the drag asks for
        // the next page.
        row(list(activity), 19);
        drag(list(activity));
        Wait.until(() -> fragment.items.size() > 20 && !fragment.refreshLayout.isRefreshing());
        assertEquals("stream question " + me + " #0", fragment.items.get(20).post);

        // With admob at 1 the refresh yields 21 items, 20 questions plus a slot at index 1 with
        // viewMode 1 that copies the id of the item above it.
        App.getInstance().admob = 1;
        fragment.onRefresh();
        Wait.until(() -> !fragment.refreshLayout.isRefreshing());
        assertEquals(21, fragment.items.size());
        assertEquals(1, fragment.items.get(1).viewMode);
        assertEquals(fragment.items.get(0).id, fragment.items.get(1).id);

        // Tapping one's own photo must open ProfileActivity with profileId equal to the signed-in
        // account.
        tap(activity.findViewById(R.id.profilePhoto));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getLongExtra("profileId", 0));
    }

    /** Job 2: ask a question; an empty one is refused, a written one shows on top of the stream. */
    @Test
    public void askedQuestionShowsInTheStream() throws Exception {
        long me = signIn("Asker");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QnaFragment fragment = openQuestions(activity);

        tap(activity.findViewById(R.id.ask_question_textview));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        ActivityController<NewQuestionActivity> controller = Robolectric.buildActivity(NewQuestionActivity.class, ask).setup();
        NewQuestionActivity screen = controller.get();
        EditText question = (EditText) screen.findViewById(R.id.question_text);
        // Posting with an empty field sets error_field_empty on it and keeps the screen open.
        tap(screen.findViewById(R.id.post_question));
        assertEquals(screen.getString(R.string.error_field_empty), question.getError().toString());
        assertFalse(screen.isFinishing());

        question.setText("When do babies start to crawl? " + me);
        tap(screen.findViewById(R.id.post_question));
        // The screen finishing with RESULT_OK marks the post as accepted.
        Wait.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Robolectric does not pass results between activities itself, so the result is handed
        // back here; the wait below expects the fragment to reload with the new question at row 0.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Wait.until(() -> !fragment.refreshLayout.isRefreshing() && fragment.items.size() > 0);
        assertEquals("When do babies start to crawl? " + me, text(row(list(activity), 0), R.id.item_post_text));
    }

    /** Job 3: own question: edit, then remove; someone else's: report with a reason, share. */
    @Test
    public void rowMenuEditsRemovesReportsAndShares() throws Exception {
        signIn("Other");
        call("question_item.new", "post", "Someone else's question");
        long me = signIn("Owner");
        call("question_item.new", "post", "My question " + me);
        List<String> sent = new ArrayList<>();
        // The queue field is read by reflection so a listener can record each finished request's
        // URL and form body.
        Field queue = App.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QnaFragment fragment = openQuestions(activity);
        ((RequestQueue) queue.get(App.getInstance())).addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                try {
                    byte[] body = request.getBody(); // null for an image
                    // Each record is url?body, so a field is matched as e.g. "itemId=5&"; the &
                    // keeps itemId=5 from matching itemId=50, which needs the field not to be last
                    // in the body.
                    sent.add(request.getUrl() + "?" + (body == null ? "" : new String(body)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });

        pickMenu(row(list(activity), 0), activity.getString(R.string.action_edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        EditItemActivity editor = Robolectric.buildActivity(EditItemActivity.class, edit).setup().get();
        assertEquals("My question " + me, ((EditText) editor.findViewById(R.id.edit_text)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_text)).setText("My edited question " + me);
        tap(editor.findViewById(R.id.save_item));
        Wait.until(editor::isFinishing);
        // The editor's result is handed back here; the row shows the new text at once, and the
        // refresh after it shows the server kept it.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("My edited question " + me, text(row(list(activity), 0), R.id.item_post_text));
        fragment.onRefresh();
        Wait.until(() -> !fragment.refreshLayout.isRefreshing());
        assertEquals("My edited question " + me, fragment.items.get(0).post);

        FeedItem mine = fragment.items.get(0);
        pickMenu(row(list(activity), 0), activity.getString(R.string.action_remove));
        // Confirming removal takes the item out of the list at once; the recorded request is
        // awaited afterwards.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(fragment.items.contains(mine));
        Wait.until(() -> sent.stream().anyMatch(r -> r.startsWith(ApiUrls.removeQuestionItemsUrl) && r.contains("itemId=" + mine.id + "&")));
        // question_item.get answers a removed item with error set to true.
        assertTrue(call("question_item.get", "itemId", Long.toString(mine.id)).optBoolean("error"));

        FeedItem other = fragment.items.get(0);
        assertEquals("Someone else's question", other.post);
        pickMenu(row(list(activity), 0), activity.getString(R.string.action_report));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> sent.stream().anyMatch(r -> r.startsWith(ApiUrls.reportItemsUrl)
                && r.contains("reason=2&") && r.contains("itemId=" + other.id + "&")));

        pickMenu(row(list(activity), 0), activity.getString(R.string.action_share));
        // Share starts a chooser that wraps the share intent; its EXTRA_TEXT begins with the post
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Someone else's question"));
    }

    /** Job 4: a question with its answers: answer, "Helpful" on and off, the author, removing one's answer. */
    @Test
    public void questionScreenAnswersAndHelpful() throws Exception {
        signIn("Mother");
        // The first account's question is the newest, so it is row 0 for the second account, who
        // answers it.
        long question = call("question_item.new", "post", "How long should a nap be?").getLong("itemId");
        long me = signIn("Father");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QnaFragment fragment = openQuestions(activity);
        assertEquals(question, fragment.items.get(0).id);

        tap(row(list(activity), 0).findViewById(R.id.answer_now));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(question, open.getLongExtra("itemId", 0));
        ViewQuestionItemActivity screen = Robolectric.buildActivity(ViewQuestionItemActivity.class, open).setup().get();
        // The question text is filled in only after the screen loads the item, so the test waits
        // for a non-empty question_text.
        Wait.until(() -> text(screen.findViewById(android.R.id.content), R.id.question_text).length() > 0);
        assertEquals("How long should a nap be?", text(screen.findViewById(android.R.id.content), R.id.question_text));

        ((EditText) screen.findViewById(R.id.answer_text)).setText("About an hour");
        tap(screen.findViewById(R.id.send_answer));
        ListView answers = (ListView) screen.findViewById(R.id.listView);
        Wait.until(() -> answers.getChildCount() == 1);
        View answer = answers.getChildAt(0);
        assertEquals("About an hour", text(answer, R.id.commentText));

        int[] redraws = {0}; // one on the tap, one when the server's reply is applied
        screen.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // The count must change on screen at once, before the server replies; the wait then needs
        // the second redraw, the answer's myLike and the server's likesCount to agree, and the
        // second tap needs redraw four.
        tap(answer.findViewById(R.id.itemHelpfulButton));
        assertEquals("1", text(answers.getChildAt(0), R.id.commentLikesCount));
        Wait.until(() -> redraws[0] == 2 && screen.answers.get(0).myLike && call("question_item.get", "itemId",
                Long.toString(question)).getJSONArray("comments").getJSONObject(0).getInt("likesCount") == 1);
        tap(answers.getChildAt(0).findViewById(R.id.itemHelpfulButton));
        assertEquals("0", text(answers.getChildAt(0), R.id.commentLikesCount));
        Wait.until(() -> redraws[0] == 4 && !screen.answers.get(0).myLike && call("question_item.get", "itemId",
                Long.toString(question)).getJSONArray("comments").getJSONObject(0).getInt("likesCount") == 0);

        // The answer was written by the signed-in account, so its author link opens that account's
        // profile.
        tap(answers.getChildAt(0).findViewById(R.id.commentAuthor));
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, profile.getLongExtra("profileId", 0));

        // On one's own answer commentAction leads to a confirm; confirming empties answers at
        // once, and the server's comments are awaited after.
        tap(answers.getChildAt(0).findViewById(R.id.commentAction));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, screen.answers.size());
        Wait.until(() -> call("question_item.get", "itemId", Long.toString(question)).getJSONArray("comments").length() == 0);
    }

    /** Job 5: like a question in feed mode; the server's count and state come back. */
    @Test
    public void likeInFeedMode() throws Exception {
        signIn("Liker");
        long question = call("question_item.new", "post", "Best first foods?").getLong("itemId");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QnaFragment fragment = openQuestions(activity);
        FeedItem item = fragment.items.get(0);
        assertEquals(question, item.id);
        // fragment.items is bound to a second adapter with false and shown in place of the
        // fragment's list; both share the same FeedItem objects, so item reflects what this
        // adapter changes.
        RecyclerView feed = QnaRulesTest.showList(activity, new ItemAdapter(activity, fragment.items, false));

        tap(row(feed, 0).findViewById(R.id.itemLikeButton));
        // The count reads 1 right after the tap; the server's count and item.myLike follow once
        // the reply arrives.
        assertEquals("1", text(row(feed, 0), R.id.itemLikesCount));
        Wait.until(() -> call("question_stream.get").getJSONArray("items").getJSONObject(0).getInt("likesCount") == 1);
        Wait.until(() -> item.myLike);

        tap(row(feed, 0).findViewById(R.id.itemLikeButton));
        Wait.until(() -> !item.myLike && item.likesCount == 0);
    }

    /** Job 6: a photo opens full screen, a link in the browser, a video in YouTube, a pinned page in the app. */
    @Test
    public void imageLinkVideoAndPinnedTaps() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<FeedItem> items = new ArrayList<>();
        items.add(QnaRulesTest.item("{\"id\":1,\"post\":\"Look\",\"imgUrl\":\"https://service.example/img/1.png\","
                + "\"linkUrl\":\"service.example/guide\",\"linkImageUrl\":\"https://service.example/img/2.png\","
                + "\"linkTitle\":\"Guide\",\"linkDescription\":\"Sleep guide\"}"));
        items.add(QnaRulesTest.item("{\"id\":2,\"post\":\"Watch\",\"videoUrl\":\"https://youtu.be/abc123\","
                + "\"youtubeId\":\"abc123\",\"youtubeImageUrl\":\"https://service.example/img/3.png\"}"));
        RecyclerView list = QnaRulesTest.showList(activity, new ItemAdapter(activity, items, true));

        tap(row(list, 0).findViewById(R.id.itemImg));
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://service.example/img/1.png", photo.getStringExtra("imgUrl"));
        PhotoViewActivity photoScreen = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
        Wait.until(() -> ((ImageView) photoScreen.findViewById(R.id.photo)).getDrawable() != null);

        tap(row(list, 0).findViewById(R.id.linkContainer));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://service.example/guide", link.getDataString());

        tap(row(list, 1).findViewById(R.id.itemImg));
        // The row with youtubeId opens a vnd.youtube: URI built from that id when its image is
        // tapped.
        assertEquals("vnd.youtube:abc123", shadowOf(activity).getNextStartedActivity().getDataString());

        // WebViewActivity is built directly with the same url extra the pinned row sends, plus a
        // title.
        Intent page = new Intent(activity, WebViewActivity.class).putExtra("url", "https://service.example/guide").putExtra("title", "Guide");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Guide", web.getTitle().toString());
        assertEquals("https://service.example/guide", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Job 7: a hashtag in a question opens that hashtag's list. */
    @Test
    public void hashtagOpensItsList() throws Exception {
        signIn("Tagger");
        call("question_item.new", "post", "Any tips for #sleep training?");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openQuestions(activity);

        TextView post = (TextView) row(list(activity), 0).findViewById(R.id.item_post_text);
        Spanned text = (Spanned) post.getText();
        // This post has one hashtag, so tags[0] is its span; an empty array would throw
        // ArrayIndexOutOfBoundsException.
        ClickableSpan[] tags = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("#sleep", text.subSequence(text.getSpanStart(tags[0]), text.getSpanEnd(tags[0])).toString());
        // Calling onClick directly does what a tap on the span does, without finding the span's
        // bounds on screen.
        tags[0].onClick(post);
        Intent hashtag = shadowOf(activity).getNextStartedActivity();
        assertEquals(HashtagsActivity.class.getName(), hashtag.getComponent().getClassName());
        assertEquals("#sleep", hashtag.getCharSequenceExtra("hashtag").toString());
    }
}
