/*
 * Robolectric tests that bind hand-built FeedItem lists to ItemAdapter in a RecyclerView and check
 * the rows, the pinned highlight row and the sign-in dialogs that signed-out taps raise. Items
 * come from JSON strings through item(), and showList makes the RecyclerView the activity's whole
 * content. row() scrolls to a position before reading its view holder, and tap() sends a down and
 * up pair, then advances the main looper. assertSignInPrompt reads the latest dialog, presses its
 * positive button and expects SocialMediaLoginActivity to start, so each prompt is cleared before
 * the next step.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.adapter.ItemAdapter;
import com.almetix.app.app.App;
import com.almetix.app.chat.CommentItem;
import com.almetix.app.chat.FeedItem;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;

/** The rules the question screens rest on: item parsing, the pinned row, the sign-in prompts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QnaRulesTest {

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any test method, so every test can count on the server
        // having been started.
        ApiServer.start();
    }

    static FeedItem item(String json) throws Exception {
        // Parses with org.json first, so malformed JSON throws JSONException and fails the test;
        // what absent keys become is left to FeedItem's constructor.
        return new FeedItem(new JSONObject(json));
    }

    /** Shows the adapter's rows as the screen's content. */
    static RecyclerView showList(MainActivity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout pass; without it the RecyclerView has no
        // child views yet and row() finds no holder.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The row at an adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // this throws NullPointerException if the scroll did not lay that row out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on the middle of the view, and the time its feedback takes. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view, so the touch lands in its centre; a view that was
        // never laid out has width and height 0 and is tapped at (0, 0).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, well under the long-press timeout, so the view
        // treats it as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock one second runs the click the view posts on ACTION_UP and any
        // delayed work it starts, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String postText(RecyclerView list, int position) {
        // Goes through row(), so the position is scrolled into view first; the cast fails if
        // item_post_text is not a TextView.
        return ((TextView) row(list, position).findViewById(R.id.item_post_text)).getText().toString();
    }

    @Test
    public void itemWithMissingKeysShowsWhatItHas() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<FeedItem> items = new ArrayList<>();
        // Only id and post are given; the asserts below expect the post text, no image and a
        // visible answers container.
        items.add(item("{\"id\":7,\"post\":\"Is fever normal after vaccines?\"}"));

        // Built with true, as in the other question-row tests here; the like and pinned-row tests
        // pass false.
        RecyclerView list = showList(activity, new ItemAdapter(activity, items, true));

        assertEquals("Is fever normal after vaccines?", postText(list, 0));
        View first = row(list, 0);
        assertEquals(View.GONE, first.findViewById(R.id.itemImg).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.answersTopLayoutContainer).getVisibility());
    }

    /** An anonymous question bound to a row that showed a named one opens no profile from its name. */
    @Test
    public void anonymousQuestionOnARecycledRowOpensNoProfile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<FeedItem> items = new ArrayList<>();
        items.add(item("{\"id\":1,\"post\":\"named\",\"fromUserId\":5,\"fromUserFullname\":\"Ann\"}"));
        RecyclerView list = showList(activity, new ItemAdapter(activity, items, true));
        // Replacing the item and notifying makes the adapter rebind the row that showed Ann's
        // named question, now with the item that has accessMode 1.
        items.set(0, item("{\"id\":2,\"post\":\"hidden\",\"fromUserId\":6,\"accessMode\":1}"));
        list.getAdapter().notifyDataSetChanged();

        TextView name = (TextView) row(list, 0).findViewById(R.id.itemAuthor);
        assertEquals(activity.getString(R.string.anonymous_text), name.getText().toString());
        name.performClick();
        // getNextStartedActivity is null when nothing was started, which is what shows the name
        // click opened no profile.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pinnedRowComesOnTopAndEveryItemStillShows() throws Exception {
        // The preference is written before the activity is built, so it is in place when the
        // adapter counts and binds rows.
        App.getInstance().preferences.edit().putInt(App.getInstance().getString(R.string.pinned_post_enabled), 1).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<FeedItem> items = new ArrayList<>();
        // Only the first item carries the highlight fields; the pinned row shows its text and
        // opens its URL.
        items.add(item("{\"id\":1,\"post\":\"first\",\"highlightText\":\"Read our guide\",\"highlightUrl\":\"https://service.example/guide\",\"highlightImageUrl\":\"https://service.example/guide.png\"}"));
        items.add(item("{\"id\":2,\"post\":\"second\"}"));
        items.add(item("{\"id\":3,\"post\":\"third\"}"));

        RecyclerView list = showList(activity, new ItemAdapter(activity, items, false));

        // The pinned row adds one position: 3 items give a count of 4, item 0 moves to position 1
        // and item 2 to position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        View pinned = row(list, 0);
        assertEquals("Read our guide", ((TextView) pinned.findViewById(R.id.textViewHighlight)).getText().toString());
        assertEquals("first", postText(list, 1));
        assertEquals("third", postText(list, 3));

        tap(row(list, 0).findViewById(R.id.imageViewHighlight));
        // The highlight image tap starts WebViewActivity with the item's highlightUrl in the url
        // extra.
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://service.example/guide", opened.getStringExtra("url"));
    }

    /** Asking, liking, answering and "Helpful" need an account: signed out, each asks to sign in. */
    @Test
    public void signedOutActionsAskToSignIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer row 2 shows the questions screen, where ask_question_textview is found.
        MainActivityTest.tapDrawerRow(activity, 2);

        tap(activity.findViewById(R.id.ask_question_textview));
        assertSignInPrompt(activity, R.string.login_alert_ask_question);

        List<FeedItem> items = new ArrayList<>();
        items.add(item("{\"id\":1,\"post\":\"a question\",\"likesCount\":2}"));
        // Each showList replaces the activity's content, so the ask field is gone once the feed
        // list is shown.
        RecyclerView feed = showList(activity, new ItemAdapter(activity, items, false));
        tap(row(feed, 0).findViewById(R.id.itemLikeButton));
        assertSignInPrompt(activity, R.string.login_alert_like);
        // likesCount stays 2: the refused like leaves the item unchanged.
        assertEquals(2, items.get(0).likesCount);

        RecyclerView questions = showList(activity, new ItemAdapter(activity, items, true));
        tap(row(questions, 0).findViewById(R.id.answer_now));
        assertSignInPrompt(activity, R.string.login_alert_answer_question);
        // The prompt check already took the sign-in start, so null here means the answer tap
        // opened nothing else.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ViewQuestionItemActivity screen = Robolectric.buildActivity(ViewQuestionItemActivity.class).setup().get();
        screen.answers.add(new CommentItem(new JSONObject("{\"id\":3,\"postId\":1,\"replyToId\":0,"
                + "\"comment\":\"Try a warm bath\",\"fromUserFullname\":\"Ann\",\"fromUserUsername\":\"ann\",\"fromUserId\":9,"
                + "\"fromUserPhotoUrl\":\"\",\"timeAgo\":\"just now\",\"likesCount\":4}")));
        screen.adapter.notifyDataSetChanged();
        // Idling lets the ListView lay out its first child, which getChildAt(0) reads.
        shadowOf(Looper.getMainLooper()).idle();
        tap(((ListView) screen.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.itemHelpfulButton));
        assertSignInPrompt(screen, R.string.login_alert_helpful);
        // likesCount stays 4 after the refused Helpful tap.
        assertEquals(4, screen.answers.get(0).likesCount);
        tap(screen.findViewById(R.id.send_answer));
        assertSignInPrompt(screen, R.string.login_alert_answer_question);
    }

    static void assertSignInPrompt(Activity activity, int message) {
        // getLatestDialog is the most recently shown dialog; earlier prompts are dismissed by the
        // positive button, so isShowing rules out an old prompt matching.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The cast requires the prompt to be the support library's AlertDialog.
        tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // The start is read from the activity passed in, which is why the question screen passes
        // itself for its prompts.
        assertEquals(SocialMediaLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
