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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Comment;
import com.almetix.app.chat.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BlogViewActivity extends AppCompatActivity implements ApiUrls
{
	TextView titleView;
	TextView commentCountView;
	TextView commentCountTopView;
	TextView viewCountView;
	TextView contentView;
	TextView timeAgoView;
	TextView authorNameView;
	ImageView featureImage;
	ImageView authorImage;
	LinearLayout commentContainer;
	LinearLayout commentInfoLayout;
	LinearLayout addCommentContainer;
	CollapsingToolbarLayout collapsingToolbar;
	Button seeMoreButton;
	Button clickedButton;
	Button addCommentButton;
	EditText commentInput;
	String commentText;

	int currentPage = 1;
	int pageSize = 7;

	ArrayList<Comment> visibleComments = new ArrayList<>();
	ArrayList<Comment> allComments = new ArrayList<>();
	ArrayList<Post> relatedPosts = new ArrayList<>();

	Post blog;
	View addCommentView;
	Intent intent;
	int itemId;

	// Shows the next page of comments, or all of them when they fit on one page.
	static void showMoreComments(BlogViewActivity activity) {
		// Paging only applies when there are more comments than one page holds; otherwise
		// everything is shown at once and the button is hidden.
		if (activity.allComments.size() > activity.pageSize) {
			activity.seeMoreButton.setVisibility(View.VISIBLE);
			// The last page may be short: with 17 comments and pageSize 7, pages 1 and 2 show
			// comments 0 to 13, page 3 the last 3, and the button hides once all are shown.
			int end = Math.min(activity.currentPage * activity.pageSize, activity.allComments.size());
			// subList is end-exclusive, so page 2 takes indices 7 to 13.
			activity.visibleComments.addAll(activity.allComments.subList((activity.currentPage - 1) * activity.pageSize, end));
			activity.currentPage++;
			if (end == activity.allComments.size()) {
				activity.seeMoreButton.setVisibility(View.GONE);
			}
		} else {
			activity.visibleComments.addAll(activity.allComments);
			activity.seeMoreButton.setVisibility(View.GONE);
		}

		activity.addCommentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_addComment);

		// Only the batch chosen on this call is inflated, because visibleComments is cleared
		// below; earlier pages stay in the container.
		if (activity.visibleComments.size() > 0) {
			activity.commentContainer = (LinearLayout) activity.findViewById(R.id.linear_layout_comment);
			for (Comment c : activity.visibleComments) {
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				View commentView = layoutInflater.inflate(R.layout.blog_comment_template, activity.commentContainer, false);

				ImageView commentAuthorPhoto = (ImageView) commentView.findViewById(R.id.commentAuthorPhoto);
				if (c.fromUserPhotoUrl != null && !c.fromUserPhotoUrl.isEmpty()) {
					// The image loader is only called while the activity is alive; on API levels
					// below 17 the check always passes.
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
						LinearLayout replyCommentContainer = (LinearLayout) commentView.findViewById(R.id.sub_Comment_Container);
						View subCommentView = layoutInflater1.inflate(R.layout.subcomment_template, replyCommentContainer, false);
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
		// Clearing here keeps the next call from re-adding views for comments already shown.
		activity.visibleComments.clear();
	}

	/**
	 * Lets the listener classes reach the private destroyed check.
	 */
	static boolean checkActivityDestroyed(Activity activity) {
		return isActivityDestroyed(activity);
	}

	static void postComment(BlogViewActivity activity) {
		// The request reads commentText and blog.id from the activity when it builds its
		// parameters, so commentText must be set before this call.
		BlogViewActivity$2 addCommentRequest = new BlogViewActivity$2(activity, newBlogCommentUrl, new BlogViewActivity$12(activity),
				new BlogViewActivity$13(activity));
		App.getInstance().addToRequestQueue(addCommentRequest);
	}

	private static boolean isActivityDestroyed(Activity activity) {
		// isDestroyed exists only from API 17, so older devices always report not destroyed.
		return Build.VERSION.SDK_INT >= 17 && activity != null && activity.isDestroyed();
	}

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

		// A single space keeps the collapsing toolbar from showing a title of its own.
		collapsingToolbar.setTitle(" ");

		intent = getIntent();
		// Requires a "blog" parcelable extra; without it, blog is null and the field reads below
		// throw.
		blog = intent.getExtras().getParcelable("blog");
		String authorImageUrl = intent.getExtras().getString("authorImage");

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
		// The author image loads even when the URL is null or empty; the default_user drawable is
		// used as placeholder and error image.
		if (!BlogViewActivity.isActivityDestroyed(BlogViewActivity.this)){
			Glide.with(BlogViewActivity.this)
					.load(authorImageUrl)
					.apply(new RequestOptions()
							.placeholder(R.drawable.default_user)
							.error(R.drawable.default_user))
					.into(authorImage);
		}
		titleView.setText(blog.title);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "font/Hind-Regular.ttf");
		titleView.setTypeface(typeface);
		// Both 0 and 1 take the singular "View", so 0 shows "0 View".
		viewCountView.setText((blog.viewCount == 1 || blog.viewCount == 0) ? Integer.toString(blog.viewCount) + " View" : Integer.toString(blog.viewCount) + " Views");
		// Zero uses lowercase "comments", unlike the capitalised plural.
		commentCountTopView.setText((blog.commentCount > 0) ? (blog.commentCount == 1 ? String.valueOf(blog.commentCount) + " Comment" : String.valueOf(blog.commentCount) + " Comments") : "0 comments");

		timeAgoView.setText(blog.createdAgo);

		authorNameView.setText(blog.authorFullname);

		typeface = Typeface.createFromAsset(getAssets(), "font/Hind-Medium.ttf");
		authorNameView.setTypeface(typeface);

		Spanned result = Html.fromHtml(blog.content);
		contentView.setText(result);

		// Stores the count received with the post under the post id before the server replies; the
		// success listener overwrites it.
		App.getInstance().preferences.edit().putInt(String.valueOf(blog.id), blog.viewCount).apply();
		BlogViewActivity$5 increaseViewCountRequest = new BlogViewActivity$5(this, blogViewCountUrl,
				new BlogViewActivity$3(this),
				new BlogViewActivity$4(this),
				blog.viewCount,
				blog.id);
		App.getInstance().addToRequestQueue(increaseViewCountRequest);

		BlogViewActivity$11 blogCommentsRequest = new BlogViewActivity$11(this, blogCommentsUrl,
				new BlogViewActivity$9(this),
				new BlogViewActivity$10(this));
		App.getInstance().addToRequestQueue(blogCommentsRequest);


		// Cleared before the related-posts request so its listener starts from an empty list.
		relatedPosts.clear();


		BlogViewActivity$8 relatedPostsRequest;
		relatedPostsRequest = new BlogViewActivity$8(this, relatedBlogPostsUrl,
				new BlogViewActivity$6(this),
				new BlogViewActivity$7(this));
		App.getInstance().addToRequestQueue(relatedPostsRequest);
	}
}
