/*
 * Robolectric tests drive the app's blog screens end to end against ApiServer, which is started
 * once for the whole class. Every test begins at MainActivity through home(), waits for its
 * category rows, and follows each tap by reading the intent Robolectric recorded and building that
 * activity from it. Asynchronous loads are awaited with Wait.until, and list views are laid out by
 * hand so that scroll-driven paging runs. Loss of network is simulated by swapping the JVM default
 * ProxySelector. The app's Volley queue is read through reflection to count in-flight requests.
 * The App singleton carries state between steps, such as the account that signIn applies.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Post;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;

/** The blog screens from the app's start, against the API stand-in (seed: stubs/standin/seed.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BlogTest {

    /**
     * Runs once before any test, so every request the app or signIn makes to ApiUrls finds a
     * listening server.
     */
    @BeforeClass
    public static void startServers() {
        ApiServer.start();
    }

    @Test
    public void homeListsCategoriesRefreshesAndOpensATappedPost() throws Exception {
        MainActivity main = home();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.category_container);
        // The seed gives three categories, and the first of them is named Pregnancy.
        assertEquals(3, rows.getChildCount());
        assertEquals("Pregnancy", text(rows.getChildAt(0), R.id.txt_category_name));
        assertEquals(4, ((ViewGroup) rows.getChildAt(1).findViewById(R.id.article_container)).getChildCount()); // 3 posts, see more
        // The first card of the first row; it is still used after the refresh below to show that
        // the tap opens its post.
        View card = card(main, 0, 0);
        assertEquals("Pregnancy week 24", text(card, R.id.txt_title));
        assertEquals("Dr. Maria Lindqvist", text(card, R.id.txt_author));

        BlogFragment blog = (BlogFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Calling onRefresh directly does not start the spinner, so the spinner is set first; the
        // assertion after it then proves the fragment turns it off.
        blog.swipeLayout.setRefreshing(true); // a pull, as SwipeRefreshLayout reports it
        blog.onRefresh();
        // This is checked with no wait, right after onRefresh returns.
        assertFalse(blog.swipeLayout.isRefreshing());
        // There are still three rows, so a refresh replaces the rows instead of adding to them.
        assertEquals(3, rows.getChildCount());

        card.performClick();
        assertEquals("Pregnancy week 24", text(next(main, BlogViewActivity.class), R.id.txt_blog_title));
    }

    @Test
    public void seeMoreListsTheCategoryPagesRefreshesAndOpensATappedPost() throws Exception {
        MainActivity main = home();
        ((ViewGroup) main.findViewById(R.id.category_container)).getChildAt(0).findViewById(R.id.text_see_more).performClick();
        BlogCategoryListActivity list = next(main, BlogCategoryListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.blogCategoryListView);
        // The first page of a category holds 20 posts.
        Wait.until(() -> listView.getAdapter().getCount() == 20);
        assertEquals("Pregnancy", list.getSupportActionBar().getTitle());

        // Selecting the last row and laying out brings the end of the list into view, which asks
        // for the next page; the seeded category has 21 posts, so page two adds one.
        listView.setSelection(19);
        layout(listView);
        Wait.until(() -> listView.getAdapter().getCount() == 21);
        assertEquals("Pregnancy week 4", ((Post) listView.getAdapter().getItem(20)).title);

        // The list goes back to the top before the refresh, so the tapped row below is the first
        // post.
        listView.setSelection(0);
        layout(listView);
        final BlogCategoryFragment category = (BlogCategoryFragment) list.getSupportFragmentManager().findFragmentById(R.id.container_body);
        category.refreshLayout.setRefreshing(true); // a pull, as SwipeRefreshLayout reports it
        category.onRefresh();
        Wait.until(() -> !category.refreshLayout.isRefreshing());
        // A refresh reloads from page one, so the count drops from 21 back to 20.
        assertEquals(20, listView.getAdapter().getCount());

        // Lays out again so that row 0 exists after the adapter was reloaded.
        layout(listView);
        listView.getChildAt(0).performClick();
        assertEquals("Pregnancy week 24", text(next(list, BlogViewActivity.class), R.id.txt_blog_title));
    }

    /** A page that fails (a timeout is not retried) ends paging; the loading dialog follows a rotation. */
    @Test
    public void categoryListStopsPagingOnAFailedPageAndRotates() throws Exception {
        MainActivity main = home();
        ((ViewGroup) main.findViewById(R.id.category_container)).getChildAt(0).findViewById(R.id.text_see_more).performClick();
        // Built through an ActivityController rather than next() so that the same screen can be
        // recreated later in this test.
        ActivityController<BlogCategoryListActivity> screen = Robolectric.buildActivity(BlogCategoryListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final ListView listView = (ListView) screen.get().findViewById(R.id.blogCategoryListView);
        final BlogCategoryFragment category = (BlogCategoryFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container_body);
        Wait.until(() -> listView.getAdapter().getCount() == 20);
        // The network goes off only after the first page is in, so just the second page fails.
        offline(true);
        try {
            listView.setSelection(19);
            layout(listView);
            // Volley's RetryPolicy.retry throws the given error when no attempt is left, so the
            // assertion shows that the page request gives up on its first timeout.
            RetryPolicy policy = pending(ApiUrls.allCategoryBlogPostsUrl).get(0).getRetryPolicy();
            assertThrows(TimeoutError.class, () -> policy.retry(new TimeoutError()));
            Wait.until(() -> !category.refreshLayout.isRefreshing());
            layout(listView); // the end is still in view: no further page is asked for
            // The spinner stays off, so reaching the end after a failed page starts no new
            // request.
            assertFalse(category.refreshLayout.isRefreshing());
        } finally {
            // The network is restored in finally, so later tests keep their connection even if an
            // assertion here fails.
            offline(false);
        }

        // recreate() destroys the activity and builds a new one, as a rotation does.
        BlogCategoryListActivity rotated = screen.recreate().get();
        // A dialog's context wraps the activity, so unwrapping it shows that the latest dialog
        // belongs to the new instance and not to the destroyed one.
        assertSame(rotated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void allPostsPageSwitchToTrendingAndBack() throws Exception {
        final BlogCategoryViewActivity all = allPosts();
        // The first page of all posts holds 20 posts.
        assertEquals(20, all.articles.size());
        assertEquals("First words and how to help", all.articles.get(0).title);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.rv_articles);
        list.scrollToPosition(19);
        layout(list);
        list.smoothScrollBy(0, 50);
        list.stopScroll(); // a drag, then a fling: both reach the end before the reply, the page goes once
        list.smoothScrollBy(0, 50);
        // The pending request is still unanswered here, which shows that two gestures reaching the
        // end start a single page request.
        assertEquals(1, pending(ApiUrls.allCategoryBlogPostsUrl).size());
        // 26 is the first 20 plus the second page of 6.
        Wait.until(() -> all.articles.size() == 26);

        // The FAB opens the menu that holds the trending and all-posts items.
        all.findViewById(R.id.fab).performClick();
        all.findViewById(R.id.trending_post).performClick();
        Wait.until(() -> !all.refreshLayout.isRefreshing());
        assertEquals("Safe sleep for babies", all.articles.get(0).title);
        // Trending is sorted by view count, highest first, so each count is at most the one before
        // it.
        for (int i = 1; i < all.articles.size(); i++) {
            assertTrue(all.articles.get(i - 1).viewCount >= all.articles.get(i).viewCount);
        }

        all.findViewById(R.id.fab).performClick();
        // Switching back reloads from page one, so there are 20 posts again rather than the 26
        // loaded earlier.
        all.findViewById(R.id.all_post).performClick();
        Wait.until(() -> !all.refreshLayout.isRefreshing());
        assertEquals(20, all.articles.size());
        assertEquals("First words and how to help", all.articles.get(0).title);
    }

    /** With no network, trending and all posts stop the spinner and say that the load failed. */
    @Test
    public void allPostsShowAFailedLoad() throws Exception {
        BlogCategoryViewActivity all = allPosts();
        offline(true);
        try {
            all.findViewById(R.id.trending_post).performClick();
            Wait.until(() -> !all.refreshLayout.isRefreshing());
            // The status text is shown with the loading error.
            assertEquals(View.VISIBLE, all.statusText.getVisibility());
            assertEquals(all.getString(R.string.error_data_loading), all.statusText.getText().toString());
            // The same error text follows a failed load of all posts.
            all.findViewById(R.id.all_post).performClick();
            Wait.until(() -> !all.refreshLayout.isRefreshing());
            assertEquals(all.getString(R.string.error_data_loading), all.statusText.getText().toString());
        } finally {
            offline(false);
        }
    }

    /** The tapped row opens its own post, also once the list has scrolled. */
    @Test
    public void aTapAfterScrollingOpensTheTappedPost() throws Exception {
        BlogCategoryViewActivity all = allPosts();
        RecyclerView list = (RecyclerView) all.findViewById(R.id.rv_articles);
        // Scrolls to the last post so that the first child on screen is no longer adapter position
        // 0.
        list.scrollToPosition(all.articles.size() - 1);
        layout(list);
        View row = list.getChildAt(0);
        assertNotEquals(0, list.getChildAdapterPosition(row));

        row.performClick();
        // The opened post's title must equal the title of the tapped row, so a click resolves the
        // row's current position and not the one it was bound at first.
        assertEquals(text(row, R.id.txt_title), text(next(all, BlogViewActivity.class), R.id.txt_blog_title));
    }

    @Test
    public void articleCountsTheViewCommentsAndOpensARelatedPost() throws Exception {
        // Comments need a signed-in account.
        signIn();
        MainActivity main = home();
        card(main, 1, 0).performClick();
        final BlogViewActivity article = next(main, BlogViewActivity.class);
        Post post = article.blog;
        assertEquals("Starting solid food", text(article, R.id.txt_blog_title));
        assertEquals("Around six months most babies are ready for their first spoon of puree.", text(article, R.id.txt_content).trim());
        // The shown count is one more than the count the post carried in its intent, so opening
        // the article counts a view on the server.
        Wait.until(() -> text(article, R.id.txt_blog_ViewCount).equals((post.viewCount + 1) + " Views"));
        // The comment box is only created once the article's comments have loaded.
        Wait.until(() -> article.commentInput != null);

        article.addCommentButton.performClick();
        // The button stays enabled; comment() below relies on the button being disabled while a
        // send is in flight.
        assertTrue("an empty comment is not sent", article.addCommentButton.isEnabled());
        // Taken before sending; with 0 comments it becomes 1 and the label is "1 Comment",
        // otherwise it is plural.
        final int count = post.commentCount + 1;
        comment(article, "Mashed banana worked for us");
        assertEquals(count + (count == 1 ? " Comment" : " Comments"), text(article, R.id.txt_blog_CommentCount_top));

        final ViewGroup related = (ViewGroup) article.findViewById(R.id.related_post_container);
        Wait.until(() -> related.getVisibility() == View.VISIBLE);
        View first = related.getChildAt(1); // after the "Related posts" label
        first.performClick();
        assertEquals(text(first, R.id.txt_related_blog), text(next(article, BlogViewActivity.class), R.id.txt_blog_title));
    }

    /** 7 comments a page, newest first, "see more" until all are shown; the first comment of a post. */
    @Test
    public void commentsPageBySevenFromAnEmptyPost() throws Exception {
        signIn();
        MainActivity main = home();
        // The first post of the third row has no comments in the seed.
        card(main, 2, 0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent is kept so that the article can be reopened later and its comments reloaded
        // from the server.
        BlogViewActivity article = open(intent);
        assertEquals(0, ((ViewGroup) article.findViewById(R.id.linear_layout_comment)).getChildCount());
        assertEquals(View.GONE, article.seeMoreButton.getVisibility());
        // With zero comments this label is in lower case, whereas "7 Comments" below is
        // capitalised.
        assertEquals("0 comments", text(article, R.id.txt_blog_CommentCount));

        for (int i = 1; i <= 7; i++) {
            comment(article, "Comment " + i);
        }
        assertEquals("7 Comments", text(article, R.id.txt_blog_CommentCount));
        // Reopening reloads the list; 7 comments fill exactly one page, so no "see more" is
        // offered.
        article = open(intent);
        assertEquals(7, article.commentContainer.getChildCount());
        assertEquals(View.GONE, article.seeMoreButton.getVisibility());

        for (int i = 8; i <= 17; i++) {
            comment(article, "Comment " + i);
        }
        article = open(intent);
        assertEquals(7, article.commentContainer.getChildCount());
        // Newest comments come first, so the top one is the last one sent.
        assertEquals("Comment 17", text(article.commentContainer.getChildAt(0), R.id.txt_comment));
        article.seeMoreButton.performClick();
        assertEquals(14, article.commentContainer.getChildCount());
        // 14 of the 17 are shown, so "see more" stays visible.
        assertEquals(View.VISIBLE, article.seeMoreButton.getVisibility());
        article.seeMoreButton.performClick();
        assertEquals(17, article.commentContainer.getChildCount());
        // The oldest comment is last, at index 16.
        assertEquals("Comment 1", text(article.commentContainer.getChildAt(16), R.id.txt_comment));
        assertEquals(View.GONE, article.seeMoreButton.getVisibility());

        App.getInstance().accessToken = "expired"; // the server answers with its error flag: send again
        article.commentInput.setText("Comment 18");
        article.addCommentButton.performClick();
        // Once the server rejects the expired token, the button is enabled again, so the send does
        // not hang.
        Wait.until(article.addCommentButton::isEnabled);
    }

    /** Sets the network off (every connection fails, as with no network) or back on. */
    private static void offline(boolean off) {
        // Every URI is routed through an HTTP proxy whose host is left unresolved, so no
        // connection can be opened.
        ProxySelector.setDefault(off ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("no.network", 80)));
            }

            // Nothing is recorded for a failed connection, so each new attempt fails in the same
            // way.
            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
            }
        } : NETWORK);
    }

    /**
     * Captured when the class loads, before any test swaps the selector, so offline(false) puts
     * back the JVM's own selector.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();

    /** The app's requests to `url` that are sent and not yet answered. */
    private static List<Request<?>> pending(String url) throws Exception {
        // requestQueue is a private field of App, so it is read through reflection.
        Field queue = App.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        List<Request<?>> found = new ArrayList<>();
        ((RequestQueue) queue.get(App.getInstance())).cancelAll(r -> r.getUrl().equals(url) && !found.add(r));
        return found;
    }

    /** Types a comment and sends it; waits until it shows on top of the comments. */
    private static void comment(BlogViewActivity article, String text) throws Exception {
        article.commentInput.setText(text);
        article.addCommentButton.performClick();
        Wait.until(() -> article.addCommentButton.isEnabled());
        assertEquals(text, text(article.commentContainer.getChildAt(0), R.id.txt_comment));
    }

    /** Opens the article and waits until its comments and comment box are shown. */
    private static BlogViewActivity open(Intent intent) throws Exception {
        BlogViewActivity article = Robolectric.buildActivity(BlogViewActivity.class, intent).setup().get();
        Wait.until(() -> article.commentInput != null);
        return article;
    }

    /** A new account at the stand-in, put into the app as a sign-in reply is. */
    private static void signIn() throws Exception {
        // Signs up by a direct POST to the server instead of going through the UI.
        URLConnection c = new URL(ApiUrls.signUpUrl).openConnection();
        c.setDoOutput(true);
        // nanoTime makes each username different, so repeated sign-ups across tests do not
        // collide.
        c.getOutputStream().write(("username=parent" + System.nanoTime() + "&fullname=Alex+Berg&password=secret1").getBytes("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole response body one byte at a time.
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) out.write(b);
        }
        // applyAccountJson must accept the reply, which leaves the app holding the new account's
        // token.
        assertTrue(App.getInstance().applyAccountJson(new JSONObject(out.toString("UTF-8"))));
    }

    private static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup rows = (ViewGroup) main.findViewById(R.id.category_container);
        // The category rows fill in only after the home request is answered.
        Wait.until(() -> rows.getChildCount() > 0);
        return main;
    }

    private static View card(MainActivity main, int row, int card) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.category_container);
        return ((ViewGroup) rows.getChildAt(row).findViewById(R.id.article_container)).getChildAt(card);
    }

    private static BlogCategoryViewActivity allPosts() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.text_all_posts).performClick();
        final BlogCategoryViewActivity all = next(main, BlogCategoryViewActivity.class);
        // Waits for the first page to arrive and for its spinner to stop.
        Wait.until(() -> all.articles.size() > 0 && !all.refreshLayout.isRefreshing());
        // Lays out the list once, so that its rows exist before a test scrolls or taps it.
        layout(all.findViewById(R.id.rv_articles));
        return all;
    }

    /** Starts the activity that the last tap on `from` asked for. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails fast if the tap started a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void layout(View view) {
        // Runs a measure and layout pass at the view's current size and bounds, so a list binds
        // rows for its new selection or scroll position.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static String text(Object in, int id) {
        // Takes either an Activity or a View to search; any other type fails with a
        // ClassCastException, as does an id whose view is not a TextView.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
