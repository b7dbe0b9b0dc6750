/*
 * Shows one blog post passed in the launching intent as a parcelable "blog" extra, with its author
 * image URL under "authorImage". onCreate binds the post's fields to the views, stores its view
 * count in the app preferences, and queues three requests on the app's shared request queue: one
 * to record the view, one for comments and one for related posts. Each request and listener is a
 * static nested class holding the activity, reading the post and the user's credentials from it
 * and from App. Comments collect in allComments, are sorted by id descending and drawn a page at a
 * time by showMoreComments; only after that first draw is the add-comment form inflated, and a
 * posted comment comes back and is inserted at the top.
 */
package com.almetix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Comment;
import com.almetix.app.chat.Post;
import com.almetix.app.util.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogViewActivity extends AppCompatActivity implements ApiUrls
{
	/**
	 * Bound once in onCreate; commentCountTopView starts from the post's own count, while
	 * commentCountView is set from the loaded comment list, and both are updated after a comment
	 * is added.
	 */
	TextView titleView;
	TextView commentCountView;
	TextView commentCountTopView;
	TextView viewCountView;
	TextView contentView;
	TextView timeAgoView;
	TextView authorNameView;
	ImageView featureImage;
	ImageView authorImage;
	/**
	 * commentContainer and addCommentContainer are not looked up in onCreate but in
	 * showMoreComments and AddCommentListener, just before they are used.
	 */
	LinearLayout commentContainer;
	LinearLayout commentInfoLayout;
	LinearLayout addCommentContainer;
	CollapsingToolbarLayout collapsingToolbar;
	Button seeMoreButton;
	/**
	 * Set to the tapped button in AddCommentClickListener and enabled again by AddCommentListener
	 * on a successful reply.
	 */
	Button clickedButton;
	Button addCommentButton;
	EditText commentInput;
	/**
	 * Snapshot of the input taken at tap time; AddCommentRequest reads it when building its
	 * parameters, so it must be set before postComment is called.
	 */
	String commentText;

	/**
	 * One-based number of the next page showMoreComments will append; pageSize is the number of
	 * comments per page.
	 */
	int currentPage = 1;
	int pageSize = 7;

	/**
	 * visibleComments is scratch space, filled with the page to draw and cleared at the end of
	 * each showMoreComments call; allComments keeps every loaded comment plus those posted here.
	 */
	ArrayList<Comment> visibleComments = new ArrayList<>();
	ArrayList<Comment> allComments = new ArrayList<>();
	/**
	 * Cleared in onCreate before the related posts request and filled by RelatedPostsListener.
	 */
	ArrayList<Post> relatedPosts = new ArrayList<>();

	/**
	 * The post on screen; the request classes read its id and slug when building parameters, so it
	 * must be set before any request is queued.
	 */
	Post blog;
	View addCommentView;
	Intent intent;
	/**
	 * Set from the related posts response's itemId field.
	 */
	int itemId;

	// Shows the next page of comments, or all of them when they fit on one page.
	static void showMoreComments(BlogViewActivity activity) {
		// Paging applies only when there are more comments than one page holds; each call appends
		// rows for one page, so earlier pages stay on screen.
		if (activity.allComments.size() > activity.pageSize) {
			activity.seeMoreButton.setVisibility(View.VISIBLE);
			// The last page may be short: with 17 comments and pageSize 7, pages 1 and 2 show
			// comments 0 to 13, page 3 the last 3, and the button hides once all are shown.
			int end = Math.min(activity.currentPage * activity.pageSize, activity.allComments.size());
			// The start index of the page is (currentPage - 1) * pageSize, so page 2 with pageSize
			// 7 starts at comment 7.
			activity.visibleComments.addAll(activity.allComments.subList((activity.currentPage - 1) * activity.pageSize, end));
			activity.currentPage++;
			if (end == activity.allComments.size()) {
				activity.seeMoreButton.setVisibility(View.GONE);
			}
		} else {
			// Fits on one page: all comments are drawn at once, and with zero comments nothing is
			// drawn.
			activity.visibleComments.addAll(activity.allComments);
			activity.seeMoreButton.setVisibility(View.GONE);
		}

		// Looked up here so that addCommentContainer is set before CommentsListener inflates the
		// form into it right after this call.
		activity.addCommentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_addComment);

		if (activity.visibleComments.size() > 0) {
			activity.commentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_comment);
			for (Comment c : activity.visibleComments) {
				// Rows are inflated without attaching so the container's layout parameters apply,
				// then added explicitly at the end of the loop.
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				View commentView = layoutInflater.inflate(R.layout.blog_comment_template, activity.commentContainer, false);

				ImageView commentAuthorPhoto = (ImageView) commentView.findViewById(R.id.commentAuthorPhoto);
				// The photo is loaded only for a non-empty URL and a live activity, since Glide
				// refuses to start a load for a destroyed activity.
				if (c.fromUserPhotoUrl != null && !c.fromUserPhotoUrl.isEmpty()) {
					if (!isActivityDestroyed(activity)) {
						Glide.with(activity)
								.load(c.fromUserPhotoUrl)
								.into(commentAuthorPhoto);
					}
				}
				TextView commentAuthor = (TextView) commentView.findViewById(R.id.txt_author);
				commentAuthor.setText(c.fromUserFullname);

				TextView commentTimeAgoView = (TextView) commentView.findViewById(R.id.txt_timeAgo);
				commentTimeAgoView.setText(c.timeAgo);

				TextView commentTextView = (TextView) commentView.findViewById(R.id.txt_comment);
				commentTextView.setText(c.text);

				// Each reply gets a row of its own, bound like the comment's.
				if (c.replies != null) {
					for (Object object : c.replies) {
						LayoutInflater layoutInflater1 = activity.getLayoutInflater();
						// The reply container is found inside this comment's own row, so replies
						// nest under their parent comment.
						LinearLayout replyCommentContainer = (LinearLayout) commentView.findViewById(R.id.sub_Comment_Container);
						View subCommentView = layoutInflater1.inflate(R.layout.subcomment_template, replyCommentContainer, false);
						// Replies come as plain objects and are cast to Comment.
						Comment reply = (Comment) object;
						((TextView) subCommentView.findViewById(R.id.txt_author)).setText(reply.fromUserFullname);
						((TextView) subCommentView.findViewById(R.id.txt_timeAgo)).setText(reply.timeAgo);
						((TextView) subCommentView.findViewById(R.id.txt_comment)).setText(reply.text);

						replyCommentContainer.addView(subCommentView);
					}
				}

				activity.commentContainer.addView(commentView);
			}
		}
		// Cleared so the next call draws only the next page instead of redrawing rows already
		// shown.
		activity.visibleComments.clear();
	}

	/**
	 * Sends to newBlogCommentUrl from ApiUrls; the parameters take activity.commentText and the
	 * post id when the request is built for sending.
	 */
	static void postComment(BlogViewActivity activity) {
		AddCommentRequest addCommentRequest = new AddCommentRequest(activity, newBlogCommentUrl, new AddCommentListener(activity),
				new AddCommentErrorListener(activity));
		App.getInstance().addToRequestQueue(addCommentRequest);
	}

	private static boolean isActivityDestroyed(Activity activity) {
		// isDestroyed exists only from API 17; on older devices, or for a null activity, this
		// returns false and image loads go ahead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && activity.isDestroyed();
	}

	/**
	 * The toolbar's up arrow behaves like the back button.
	 */
	@Override
	public final boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog_view);

		titleView = (TextView) findViewById(R.id.txt_blog_title);
		commentCountView = (TextView) findViewById(R.id.txt_blog_CommentCount);
		viewCountView = (TextView) findViewById(R.id.txt_blog_ViewCount);
		timeAgoView = (TextView) findViewById(R.id.txt_blog_timeAgo);
		featureImage = (ImageView) findViewById(R.id.blog_feature_image);
		authorNameView = (TextView) findViewById(R.id.txt_blog_Author);
		commentInfoLayout = (LinearLayout) findViewById(R.id.comment_info_layout);
		commentCountTopView = (TextView) findViewById(R.id.txt_blog_CommentCount_top);
		seeMoreButton = (Button) findViewById(R.id.btn_comment_see_more);
		authorImage = (ImageView) findViewById(R.id.authot_img);
		contentView = (TextView) findViewById(R.id.txt_content);

		// Each tap appends the next page of comments below those already shown.
		seeMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlogViewActivity.showMoreComments(BlogViewActivity.this);
			}
		});


		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
		getSupportActionBar().setHomeButtonEnabled(true);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

		// A single space leaves the collapsing toolbar with no visible title text.
		collapsingToolbar.setTitle(" ");

		intent = getIntent();
		// The extras must hold a Parcelable Post under "blog", as RelatedPostClickListener
		// supplies when opening a related post.
		blog = intent.getExtras().getParcelable("blog");
		String authorImageUrl = intent.getExtras().getString("authorImage");

		// With no feature image URL the image view is hidden; otherwise white shows while loading
		// and img_loading_error on failure.
		if (blog.imgNormal != null && !blog.imgNormal.isEmpty()) {
			if (!BlogViewActivity.isActivityDestroyed(this)) {
				Glide.with(this)
						.load(blog.imgNormal)
						.apply(new RequestOptions()
								.placeholder(R.color.white)
								.error(R.drawable.img_loading_error))
						.into(featureImage);
			}
		} else {
			featureImage.setVisibility(View.GONE);
		}
		if (!BlogViewActivity.isActivityDestroyed(BlogViewActivity.this)){
			// The default_user drawable serves as both placeholder and error image for the
			// author's photo.
			Glide.with(BlogViewActivity.this)
					.load(authorImageUrl)
					.apply(new RequestOptions()
							.placeholder(R.drawable.default_user)
							.error(R.drawable.default_user))
					.into(authorImage);
		}
		titleView.setText(blog.title);
		// Title and author name use fonts loaded from the app's assets.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "font/Hind-Regular.ttf");
		titleView.setTypeface(typeface);
		// Zero and one take the singular: 1 gives "1 View", 5 gives "5 Views".
		viewCountView.setText((blog.viewCount == 1 || blog.viewCount == 0) ? Integer.toString(blog.viewCount) + " View" : Integer.toString(blog.viewCount) + " Views");
		// Zero gives "0 comments", 1 gives "1 Comment", 3 gives "3 Comments".
		commentCountTopView.setText((blog.commentCount > 0) ? (blog.commentCount == 1 ? String.valueOf(blog.commentCount) + " Comment" : String.valueOf(blog.commentCount) + " Comments") : "0 comments");

		timeAgoView.setText(blog.createdAgo);

		authorNameView.setText(blog.authorFullname);

		typeface = Typeface.createFromAsset(getAssets(), "font/Hind-Medium.ttf");
		authorNameView.setTypeface(typeface);

		// The post body is HTML, rendered into styled text for the TextView.
		Spanned result = Html.fromHtml(blog.content);
		contentView.setText(result);

		// Stores the shown count under the post id as a string key; ViewCountListener overwrites
		// it with the server's new count plus one.
		App.getInstance().preferences.edit().putInt(String.valueOf(blog.id), blog.viewCount).apply();
		// The count shown on screen is sent as counted, with the post id, both fixed when the
		// request is built.
		ViewCountRequest increaseViewCountRequest = new ViewCountRequest(this, blogViewCountUrl,
				new ViewCountListener(this),
				new ViewCountErrorListener(this),
				blog.viewCount,
				blog.id);
		App.getInstance().addToRequestQueue(increaseViewCountRequest);

		CommentsRequest blogCommentsRequest = new CommentsRequest(this, blogCommentsUrl,
				new CommentsListener(this),
				new CommentsErrorListener(this));
		App.getInstance().addToRequestQueue(blogCommentsRequest);


		relatedPosts.clear();


		RelatedPostsRequest relatedPostsRequest = new RelatedPostsRequest(this, relatedBlogPostsUrl,
				new RelatedPostsListener(this),
				new RelatedPostsErrorListener(this));
		App.getInstance().addToRequestQueue(relatedPostsRequest);
	}

	/**
	 * Sends the user's credentials, the post id and the comment text to add a comment.
	 */
	static final class AddCommentRequest extends JsonObjectRequest {

		AddCommentRequest(BlogViewActivity blogViewActivity, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
			this.activity = blogViewActivity;
		}

		@Override
		protected final Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			params.put("apiVersion", App.getInstance().apiVersion);
			params.put("accountId", Long.toString(App.getInstance().accountId));
			params.put("accessToken", App.getInstance().accessToken);
			params.put("itemId", Integer.toString(activity.blog.id));
			params.put("commentText", activity.commentText);
			return params;
		}

		final BlogViewActivity activity;
	}

	/**
	 * On success shows the server's newCount followed by " Views" and stores newCount + 1 under
	 * the post id key; for newCount "42" it shows "42 Views" and stores 43.
	 */
	static final class ViewCountListener implements Response.Listener<JSONObject> {

		ViewCountListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onResponse(JSONObject response) {
			Log.d("message", response.toString());
			try {
				// A missing "error" field makes getBoolean throw; the exception is logged and the
				// view count is left as onCreate set it.
				if (!response.getBoolean("error") && response.has("newCount")) {
					String newCount = response.getString("newCount");
					activity.viewCountView.setText((new StringBuilder()).append(newCount).append(" Views").toString());
					App.getInstance().preferences.edit().putInt(String.valueOf(activity.blog.id), 1 + Integer.parseInt(newCount)).apply();
				}
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
			} finally {
				Log.d("STREAM success", response.toString());
			}
		}

		final BlogViewActivity activity;
	}

	/**
	 * Only logs; the count from onCreate stays on screen.
	 */
	static final class ViewCountErrorListener implements Response.ErrorListener {

		ViewCountErrorListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onErrorResponse(VolleyError error) {
			Log.e("TAG", "Error");
			error.printStackTrace();
		}

		final BlogViewActivity activity;
	}

	/**
	 * Unlike the other requests, the count and post id are captured at construction rather than
	 * read from the activity later.
	 */
	static final class ViewCountRequest extends JsonObjectRequest {

		ViewCountRequest(BlogViewActivity blogViewActivity, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int counted, int postId) {
			super(url, listener, errorListener);
			activity = blogViewActivity;
			this.counted = counted;
			this.postId = postId;
		}

		@Override
		protected final Map<String, String> getParams() {
			Log.i("TAG", (new StringBuilder("accountId:")).append(Long.toString(App.getInstance().accountId)).toString());
			Log.i("TAG", (new StringBuilder("counted:")).append(Integer.toString(counted)).toString());
			Log.i("TAG", (new StringBuilder("id:")).append(Integer.toString(postId)).toString());
			Map<String, String> params = new HashMap<>();
			params.put("apiVersion", App.getInstance().apiVersion);
			params.put("accountId", Long.toString(App.getInstance().accountId));
			params.put("accessToken", App.getInstance().accessToken);
			params.put("counted", Integer.toString(counted));
			params.put("id", Integer.toString(postId));
			return params;
		}

		final BlogViewActivity activity;
		final int counted;
		final int postId;
	}

	/**
	 * Parses the related posts into relatedPosts and adds a clickable row with image and title for
	 * each into related_post_container.
	 */
	static final class RelatedPostsListener implements Response.Listener<JSONObject> {

		RelatedPostsListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onResponse(JSONObject response) {
			try {
				if (!response.getBoolean("error")) {
					// getInt throws when itemId is missing, which skips drawing related posts
					// entirely.
					activity.itemId = response.getInt("itemId");
					Log.e("message", response.getString("items"));
					if (response.has("items")) {
						JSONArray items = response.getJSONArray("items");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = (JSONObject) items.get(i);
							Post post = new Post(item);
							activity.relatedPosts.add(post);
						}
					}
					// The container is made visible only here, when at least one related post was
					// parsed.
					if (activity.relatedPosts.size() > 0) {
						LinearLayout relatedPostContainer = (LinearLayout) activity.findViewById(R.id.related_post_container);
						for (Iterator iterator = activity.relatedPosts.iterator(); iterator.hasNext();) {
							Post blog = (Post) iterator.next();
							View view = activity.getLayoutInflater().inflate(R.layout.related_post_item, relatedPostContainer, false);
							ImageView imageView = (ImageView) view.findViewById(R.id.img_related_post);
							if (!BlogViewActivity.isActivityDestroyed(activity)) {
								Glide.with(activity).load(blog.imgNormal).into(imageView);
							}
							TextView textView = (TextView) view.findViewById(R.id.txt_related_blog);
							textView.setText(blog.title);
							Log.e("message", textView.getText().toString());

							// The click listener keeps this listener and the post so it can open
							// the post in a new BlogViewActivity.
							view.setOnClickListener(new RelatedPostClickListener(this, blog));

							relatedPostContainer.addView(view);
						}

						relatedPostContainer.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
			}
			finally
			{
				Log.d("STREAM success", response.toString());
			}
		}

		final BlogViewActivity activity;
	}

	/**
	 * Opens the related post in a new BlogViewActivity with the same extras onCreate reads.
	 */
	static final class RelatedPostClickListener implements View.OnClickListener {

		RelatedPostClickListener(RelatedPostsListener relatedPostsListener, Post post) {
			this.listener = relatedPostsListener;
			this.post = post;
		}

		@Override
		public final void onClick(View view) {
			Intent intent = new Intent(listener.activity, BlogViewActivity.class);
			intent.putExtra("blog", post);
			intent.putExtra("authorImage", post.authorPhoto);
			listener.activity.startActivity(intent);
		}

		final Post post;
		final RelatedPostsListener listener;
	}

	static final class RelatedPostsErrorListener implements Response.ErrorListener {

		RelatedPostsErrorListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onErrorResponse(VolleyError error) {
			Log.e("message", " Failed response");
		}

		final BlogViewActivity activity;
	}

	/**
	 * Asks for posts related to the current post's slug, with the language fixed to "en".
	 */
	static final class RelatedPostsRequest extends JsonObjectRequest {

		RelatedPostsRequest(BlogViewActivity blogViewActivity, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
			this.activity = blogViewActivity;
		}

		@Override
		protected final Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			params.put("apiVersion", App.getInstance().apiVersion);
			params.put("accountId", Long.toString(App.getInstance().accountId));
			params.put("accessToken", App.getInstance().accessToken);
			params.put("slug", activity.blog.slug);
			params.put("language", "en");
			return params;
		}

		final BlogViewActivity activity;
	}

	/**
	 * Loads the comment list, draws the first page and then adds the comment form below it.
	 */
	static final class CommentsListener implements Response.Listener<JSONObject> {

		CommentsListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onResponse(JSONObject response) {
			Log.e("Response", response.toString());
			try {
				boolean hasError = response.getBoolean("error");
				if (!hasError) {
					// Without a "comments" array the count views keep their values, but the sort,
					// first draw and form still run.
					if (response.has("comments")) {
						JSONArray comments = response.getJSONArray("comments");
						activity.commentInfoLayout.setVisibility(View.VISIBLE);
						// Zero gives "0 comments", one gives "1 Comment", twelve gives "12
						// Comments".
						String countText = comments.length() <= 0 ? "0 comments" : comments.length() != 1 ? (new StringBuilder()).append(String.valueOf(comments.length())).append(" Comments").toString() : (new StringBuilder()).append(String.valueOf(comments.length())).append(" Comment").toString();
						activity.commentCountView.setText(countText);
						for (int i = 0; i < comments.length(); i++) {
							JSONObject commentJson = (JSONObject) comments.get(i);
							Comment comment = new Comment(commentJson);
							activity.allComments.add(comment);
						}

					}
					// Sorted before the first page is drawn, so pages run from highest id down.
					Collections.sort(activity.allComments, new NewestCommentFirst(this));
					BlogViewActivity.showMoreComments(activity);

					// The form exists only after a successful comments response, so commentInput
					// and addCommentButton are null until then.
					activity.addCommentView = activity.getLayoutInflater().inflate(R.layout.add_comment_template, activity.addCommentContainer, false);
					activity.addCommentButton = (Button) activity.addCommentView.findViewById(R.id.btn_add_comment);
					activity.commentInput = (EditText) activity.addCommentView.findViewById(R.id.comment_txt);
					activity.addCommentButton.setOnClickListener(new AddCommentClickListener(this));
					activity.addCommentContainer.addView(activity.addCommentView);
				}
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
			}
			finally
			{
				Log.d("STREAM success", response.toString());
			}
		}

		final BlogViewActivity activity;
	}

	// Orders comments by id, highest first.
	static final class NewestCommentFirst implements Comparator {

		NewestCommentFirst(CommentsListener commentsListener) {
			this.listener = commentsListener;
		}

		@Override
		public final int compare(Object first, Object second) {
			Comment left = (Comment) first;
			Comment right = (Comment) second;
			// The arguments are compared in reverse, giving descending order: ids 3, 9, 5 sort to
			// 9, 5, 3.
			Long rightId = Long.valueOf(right.id);
			Long leftId = Long.valueOf(left.id);
			return rightId.compareTo(leftId);
		}

		final CommentsListener listener;
	}

	static final class AddCommentClickListener implements View.OnClickListener {

		AddCommentClickListener(CommentsListener commentsListener) {
			this.listener = commentsListener;
		}

		@Override
		public final void onClick(View view) {
			listener.activity.clickedButton = (Button) view;
			listener.activity.commentText = listener.activity.commentInput.getText().toString();
			// Empty text is ignored and nothing is sent; text of only spaces is sent.
			if (!listener.activity.commentText.isEmpty()) {
				BlogViewActivity.postComment(listener.activity);
				// Disabled until the reply, to stop duplicate posts from repeated taps.
				listener.activity.addCommentButton.setEnabled(false);
			}
		}

		final CommentsListener listener;
	}

	/**
	 * Does nothing, so on a failed comments request the comment section and form are never added.
	 */
	static final class CommentsErrorListener implements Response.ErrorListener {

		CommentsErrorListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onErrorResponse(VolleyError error) {
		}

		final BlogViewActivity activity;
	}

	/**
	 * Asks for the comments of the current post by its id.
	 */
	static final class CommentsRequest extends JsonObjectRequest {

		CommentsRequest(BlogViewActivity blogViewActivity, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
			this.activity = blogViewActivity;
		}

		@Override
		protected final Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			params.put("apiVersion", App.getInstance().apiVersion);
			params.put("accountId", Long.toString(App.getInstance().accountId));
			params.put("accessToken", App.getInstance().accessToken);
			params.put("itemId", Integer.toString(activity.blog.id));
			return params;
		}

		final BlogViewActivity activity;
	}

	/**
	 * On success adds the returned comment to allComments and the top of the list, updates both
	 * count views and clears the input.
	 */
	static final class AddCommentListener implements Response.Listener<JSONObject> {

		AddCommentListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onResponse(JSONObject response) {
			Log.d("message", response.toString());
			try {
				if (!response.getBoolean("error")) {
					activity.clickedButton.setEnabled(true);
					if (response.has("comment")) {
						JSONObject commentJson = response.getJSONObject("comment");
						Comment comment = new Comment(commentJson);
						// Appended at the end of allComments; the list is not sorted again.
						activity.allComments.add(comment);
						// Counts every comment held, so seven loaded plus one posted gives "8
						// Comments" in both count views.
						String countText = activity.allComments.size() <= 0 ? "0 comments" : activity.allComments.size() != 1 ? (new StringBuilder()).append(String.valueOf(activity.allComments.size())).append(" Comments").toString() : (new StringBuilder()).append(String.valueOf(activity.allComments.size())).append(" Comment").toString();
						activity.commentCountView.setText(countText);
						activity.commentCountTopView.setText(countText);
						// Looked up again because showMoreComments sets commentContainer only when
						// it drew at least one comment.
						activity.commentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_comment);
						View commentView = activity.getLayoutInflater().inflate(R.layout.blog_comment_template, activity.commentContainer, false);
						ImageView commentAuthorPhoto = (ImageView) commentView.findViewById(R.id.commentAuthorPhoto);
						if (!BlogViewActivity.isActivityDestroyed(activity))
						{
							Glide.with(activity).load(comment.fromUserPhotoUrl).into(commentAuthorPhoto);
						}
						((TextView) commentView.findViewById(R.id.txt_author)).setText(comment.fromUserFullname);
						((TextView) commentView.findViewById(R.id.txt_timeAgo)).setText(comment.timeAgo);
						((TextView) commentView.findViewById(R.id.txt_comment)).setText(comment.text);
						// The newest comment goes on top, as the loaded ones are ordered; index 0 also
						// works when the post had no comments.
						activity.commentContainer.addView(commentView, 0);
					}
					// The input is cleared only after a successful reply, so text from a failed
					// post remains for another try.
					activity.commentInput.setText(null);
				}
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
			} finally {
				// Enabled again after any reply, so a failed comment can be sent again.
				activity.addCommentButton.setEnabled(true);
				Log.d("STREAM success", response.toString());
			}
		}

		final BlogViewActivity activity;
	}

	static final class AddCommentErrorListener implements Response.ErrorListener {

		AddCommentErrorListener(BlogViewActivity blogViewActivity) {
			this.activity = blogViewActivity;
		}

		@Override
		public final void onErrorResponse(VolleyError error) {
			// Enables the button again after a network or server failure so the comment can be
			// sent once more.
			activity.addCommentButton.setEnabled(true);
		}

		final BlogViewActivity activity;
	}
}
