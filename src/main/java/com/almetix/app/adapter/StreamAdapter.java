/*
 * Adapter that turns a list of FeedItem objects into feed rows. getView reuses recycled rows
 * through ViewHolder, stamps each child view with the row position, then shows or hides each
 * section (link preview, YouTube thumbnail, repost, location, counts, post text, image) from the
 * item's fields and attaches click handlers that start other activities with the item's ids. The
 * adapter is also the SpanClickListener handed to HashtagLinker, so hashtag taps come back to
 * onHashtagClick. The like helpers read its activity field and call notifyDataSetChanged after a
 * reply, which reruns getView on the updated item.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almetix.app.HashtagsActivity;
import com.almetix.app.LikersActivity;
import com.almetix.app.PhotoViewActivity;
import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.ViewItemActivity;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.util.HashtagLinker;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.SpanClickListener;
import com.almetix.app.util.ActionIconListener;
import com.almetix.app.view.ResizableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public final class StreamAdapter extends BaseAdapter implements ApiUrls, SpanClickListener {
	/**
	 * Package-private so the like listeners and their callbacks can reach it for toasts, alerts
	 * and strings; it is also the context for every intent started here.
	 */
	Activity activity;
	/**
	 * Taken from App when the adapter is built; getView fetches it again if it is still null.
	 */
	ImageLoader imageLoader = App.getInstance().getImageLoader();
	/**
	 * Created lazily on the first getView call from the activity's layout inflater service.
	 */
	private LayoutInflater inflater;
	/**
	 * Kept as the same reference the caller passed, so changes the caller makes to that list are
	 * what getCount and getView see on the next redraw.
	 */
	private List<FeedItem> items;
    /**
     * Receives the row position when a row's action icon is tapped.
     */
    private ActionIconListener itemClickListener;

	HashtagLinker textFormatter;
	/**
	 * Static, so one value is shared by every adapter; passed to linkifyHashtags for both the post
	 * and the repost text.
	 */
	public static int selectedHashtagColor;
    public static int defaultMode = 1;

	public StreamAdapter(Activity activity, List<FeedItem> items, ActionIconListener itemClickListener) {
		this.activity = activity;
		this.items = items;
        this.itemClickListener = itemClickListener;
		this.textFormatter = new HashtagLinker();
	}

	@Override
	public void onHashtagClick(CharSequence hashtag) {
		Intent hashtagIntent = new Intent(activity, HashtagsActivity.class);
		hashtagIntent.putExtra("hashtag", hashtag);
		activity.startActivity(hashtagIntent);
	}

    /**
     * Tries the vnd.youtube scheme first, e.g. videoId "abc" gives "vnd.youtube:abc", so an
     * installed app that handles it opens the video.
     */
    public void openYoutube (String videoId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No activity handles that scheme, so the same id is opened as a web watch URL
            // instead.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            activity.startActivity(intent);
        }
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Runs once per adapter; later calls reuse the same inflater.
		if (inflater == null) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		final ViewHolder holder;
		if (convertView == null) {
			// A new row is inflated only when there is no recycled view; each child is looked up
			// once here and kept in the holder so later binds skip findViewById.
			convertView = inflater.inflate(R.layout.stream_list_row, null);
			holder = new ViewHolder();
			holder.messageText = (TextView) convertView.findViewById(R.id.message);
			holder.youTubeThumb = (ResizableImageView) convertView.findViewById(R.id.youTubeImg);
			holder.youTubePlayButton = (ImageView) convertView.findViewById(R.id.youTubePlayImg);
			holder.youTubeContainer = (RelativeLayout) convertView.findViewById(R.id.youTubeVideoContainer);
			holder.itemImage = (ResizableImageView) convertView.findViewById(R.id.itemImg);
			holder.itemAuthor = (TextView) convertView.findViewById(R.id.itemAuthor);
			holder.verifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge);
            // Both verify badges start hidden and are shown per item further down, only when the
            // verified flag is 1.
            holder.verifyBadge.setVisibility(View.GONE);
			holder.itemTag = (TextView) convertView.findViewById(R.id.itemTag);
			holder.itemPost = (EmojiconTextView) convertView.findViewById(R.id.itemPost);
			holder.itemTimeAgo = (TextView) convertView.findViewById(R.id.itemTimeAgo);
			holder.itemMode = (TextView) convertView.findViewById(R.id.itemMode);
			holder.itemLikesCount = (TextView) convertView.findViewById(R.id.itemLikesCount);
            holder.likesLabel = (TextView) convertView.findViewById(R.id.likesLabel);
            holder.likeLabel = (TextView) convertView.findViewById(R.id.likeLabel);
            holder.commentLabel = (TextView) convertView.findViewById(R.id.commentLabel);
            holder.shareLabel = (TextView) convertView.findViewById(R.id.shareLabel);
            holder.itemSharesCount = (TextView) convertView.findViewById(R.id.itemSharesCount);
			holder.itemCommentsCount = (TextView) convertView.findViewById(R.id.itemCommentsCount);
			holder.commentsLabel = (TextView) convertView.findViewById(R.id.commentsLabel);
			holder.itemLikeIcon = (ImageView) convertView.findViewById(R.id.itemLike);
            holder.itemShareIcon = (ImageView) convertView.findViewById(R.id.itemShare);
			holder.itemCommentIcon = (ImageView) convertView.findViewById(R.id.itemComment);
			holder.itemActionIcon = (ImageView) convertView.findViewById(R.id.itemAction);
			holder.itemAuthorPhoto = (ImageView) convertView.findViewById(R.id.itemAuthorPhoto);
			holder.itemCity = (TextView) convertView.findViewById(R.id.itemCity);
			holder.itemCountry = (TextView) convertView.findViewById(R.id.itemCountry);
			holder.locationContainer = (LinearLayout) convertView.findViewById(R.id.locationContainer);
			holder.rePostContainer = (LinearLayout) convertView.findViewById(R.id.rePostContainer);
			holder.rePostAuthorPhoto = (ImageView) convertView.findViewById(R.id.rePostItemAuthorPhoto);
            holder.rePostImage = (ResizableImageView) convertView.findViewById(R.id.rePostItemImg);
			holder.rePostAuthor = (TextView) convertView.findViewById(R.id.rePostItemAuthor);
			holder.rePostVerifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge2);
            holder.rePostVerifyBadge.setVisibility(View.GONE);
            holder.rePostUsername = (TextView) convertView.findViewById(R.id.rePostItemUsername);
			holder.rePostText = (EmojiconTextView) convertView.findViewById(R.id.rePostItemPost);
			holder.rePostTimeAgo = (TextView) convertView.findViewById(R.id.rePostItemTimeAgo);
			holder.linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
			holder.linkTitle = (TextView) convertView.findViewById(R.id.linkTitle);
			holder.linkDescription = (TextView) convertView.findViewById(R.id.linkDescription);
			holder.linkImage = (ImageView) convertView.findViewById(R.id.linkImage);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.followButton = (Button) convertView.findViewById(R.id.btn_question_follow);
            // followButton is hidden here and no later step in getView changes it, so it stays
            // hidden on every row.
            holder.followButton.setVisibility(View.GONE);
			// The row's own tag holds the holder, while each child view's tag holds the row
			// position.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Covers the case where App returned no loader when the field was first set.
		if (imageLoader == null)
			imageLoader = App.getInstance().getImageLoader();

        // Tag each view with its position so click handlers can find the item
        holder.youTubeThumb.setTag(Integer.valueOf(position));
        // Tags are rewritten on every bind, not only at inflation, because a recycled row would
        // otherwise report the position it showed before.
        holder.youTubePlayButton.setTag(Integer.valueOf(position));
        holder.youTubeContainer.setTag(Integer.valueOf(position));
        holder.itemImage.setTag(Integer.valueOf(position));
        holder.itemAuthor.setTag(Integer.valueOf(position));
        holder.verifyBadge.setTag(Integer.valueOf(position));
        holder.itemTag.setTag(Integer.valueOf(position));
        holder.itemPost.setTag(Integer.valueOf(position));
        holder.itemTimeAgo.setTag(Integer.valueOf(position));
        holder.itemMode.setTag(Integer.valueOf(position));
        holder.itemLikesCount.setTag(Integer.valueOf(position));
        holder.likesLabel.setTag(Integer.valueOf(position));
        holder.likeLabel.setTag(Integer.valueOf(position));
        holder.commentLabel.setTag(Integer.valueOf(position));
        holder.shareLabel.setTag(Integer.valueOf(position));
        holder.itemSharesCount.setTag(Integer.valueOf(position));
        holder.itemCommentsCount.setTag(Integer.valueOf(position));
        holder.commentsLabel.setTag(Integer.valueOf(position));
        holder.itemLikeIcon.setTag(Integer.valueOf(position));
        holder.itemShareIcon.setTag(Integer.valueOf(position));
        holder.itemCommentIcon.setTag(Integer.valueOf(position));
        holder.itemActionIcon.setTag(Integer.valueOf(position));
        holder.itemAuthorPhoto.setTag(Integer.valueOf(position));
        holder.itemCity.setTag(Integer.valueOf(position));
        holder.itemCountry.setTag(Integer.valueOf(position));
        holder.locationContainer.setTag(Integer.valueOf(position));
        holder.rePostContainer.setTag(Integer.valueOf(position));
        holder.rePostImage.setTag(Integer.valueOf(position));
        holder.rePostAuthorPhoto.setTag(Integer.valueOf(position));
        holder.rePostAuthor.setTag(Integer.valueOf(position));
        holder.rePostVerifyBadge.setTag(Integer.valueOf(position));
        holder.rePostUsername.setTag(Integer.valueOf(position));
        holder.rePostText.setTag(Integer.valueOf(position));
        holder.rePostTimeAgo.setTag(Integer.valueOf(position));
        holder.linkImage.setTag(Integer.valueOf(position));
        holder.linkTitle.setTag(Integer.valueOf(position));
        holder.linkDescription.setTag(Integer.valueOf(position));
        holder.linkContainer.setTag(Integer.valueOf(position));

        // The captured item is what most click handlers below use; the action and share handlers
        // instead look the row up again from the view tag when tapped.
        final FeedItem item = items.get(position);

		// A recycled row may still show these from its previous item, so they are reset first and
		// reopened only when the current item needs them; messageText is never shown again.
		holder.progressBar.setVisibility(View.GONE);
		holder.linkContainer.setVisibility(View.GONE);
		holder.messageText.setVisibility(View.GONE);

		// LINK CONTAINER
		if (item.linkUrl != null && item.linkUrl.length() != 0) {
			// The link preview appears only when linkUrl is non-empty; image, title and
			// description each have their own fallback.
			holder.linkContainer.setVisibility(View.VISIBLE);

			// The img_link drawable is used both while loading and on failure, and directly when
			// there is no image URL.
			if (item.linkImageUrl != null && item.linkImageUrl.length() != 0)
				imageLoader.get((item.linkImageUrl), ImageLoader.getImageListener(holder.linkImage, R.drawable.img_link, R.drawable.img_link));
			else
				holder.linkImage.setImageResource(R.drawable.img_link);

			// An empty or null title falls back to the literal text "Link".
			if (item.linkTitle != null && item.linkTitle.length() != 0)
				holder.linkTitle.setText(item.linkTitle);
			else
				holder.linkTitle.setText("Link");

			if (item.linkDescription != null && item.linkDescription.length() != 0){
				holder.linkDescription.setVisibility(View.VISIBLE);
				holder.linkDescription.setText(item.linkDescription);
			}
			else
				holder.linkDescription.setVisibility(View.GONE);

			holder.linkContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!item.linkUrl.startsWith("https://") && !item.linkUrl.startsWith("http://"))
						item.linkUrl = "http://" + item.linkUrl;

					Intent openContainer = new Intent(Intent.ACTION_VIEW);
					openContainer.setData(Uri.parse(item.linkUrl));
					activity.startActivity(openContainer);
				}
			});

		}
		else
			holder.linkContainer.setVisibility(View.GONE);

		// YOUTUBE
		if (item.youtubeImageUrl != null && item.youtubeImageUrl.length() != 0) {
			// The section is chosen by youtubeImageUrl alone; both the thumbnail and the play
			// button then open item.youtubeId.
			holder.youTubeContainer.setVisibility(View.VISIBLE);

			imageLoader.get((item.youtubeImageUrl), ImageLoader.getImageListener(holder.youTubeThumb, R.drawable.img_loading, R.drawable.img_loading));

			holder.youTubeThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openYoutube(item.youtubeId);
				}
			});

			holder.youTubePlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openYoutube(item.youtubeId);
				}
			});
		}
		else
			holder.youTubeContainer.setVisibility(View.GONE);

		// REPOST
		if (item.rePostId != 0 && item.rePostRemoved == 0) {
			// Shown only when rePostId is nonzero and rePostRemoved is 0; e.g. rePostId 7 with
			// rePostRemoved 1 hides the whole repost block.
			holder.rePostContainer.setVisibility(View.VISIBLE);

			holder.rePostTimeAgo.setText(item.rePostTimeAgo);
            holder.rePostTimeAgo.setVisibility(View.VISIBLE);
			holder.rePostAuthor.setText(item.rePostAuthorName);
			holder.rePostUsername.setText("@" + item.rePostUsername);

			if (item.rePostVerified == 1)
				holder.rePostVerifyBadge.setVisibility(View.VISIBLE);
			else
				holder.rePostVerifyBadge.setVisibility(View.GONE);

			// The photo view is made visible in both branches; only the image source differs, with
			// the default profile photo as fallback.
			if (item.getRePostAuthorPhotoUrl() != null && item.getRePostAuthorPhotoUrl().length() != 0) {
				holder.rePostAuthorPhoto.setVisibility(View.VISIBLE);
				imageLoader.get(item.getRePostAuthorPhotoUrl(), ImageLoader.getImageListener(holder.rePostAuthorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));

			} else {
				holder.rePostAuthorPhoto.setVisibility(View.VISIBLE);
				holder.rePostAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
			}

			// The repost photo, name and username all open ViewItemActivity with rePostId under
			// "itemId", showing the reposted item rather than a profile.
			holder.rePostAuthorPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent profile = new Intent (activity, ViewItemActivity.class);
					profile.putExtra("itemId", item.rePostId);
					activity.startActivity(profile);
				}
			});

			holder.rePostAuthor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent profile = new Intent (activity, ViewItemActivity.class);
					profile.putExtra("itemId", item.rePostId);
					activity.startActivity(profile);
				}
			});

			holder.rePostUsername.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent profile = new Intent (activity, ViewItemActivity.class);
					profile.putExtra("itemId", item.rePostId);
					activity.startActivity(profile);
				}
			});

			if (item.rePostPost != null && item.rePostPost.length() > 0) {
				holder.rePostText.setText(item.rePostPost.replaceAll("<br>", "\n"));
				holder.rePostText.setVisibility(View.VISIBLE);

				// LinkMovementMethod lets the clickable hashtag spans receive taps.
				holder.rePostText.setMovementMethod(LinkMovementMethod.getInstance());
				// This replaces the text set just above with a spannable built from Html.fromHtml
				// of the raw repost text, so HTML tags and <br> are interpreted here.
				holder.rePostText.setText(textFormatter.linkifyHashtags(Html.fromHtml(item.rePostPost).toString(),
						StreamAdapter.this, selectedHashtagColor, "#5BCFF2"),
						TextView.BufferType.SPANNABLE);
			}
			else
				holder.rePostText.setVisibility(View.GONE);

			// The repost image is loaded through the Volley ImageLoader; a tap opens
			// PhotoViewActivity with rePostImgUrl.
			if (item.rePostImgUrl != null && item.rePostImgUrl.length() > 0) {
				imageLoader.get((item.rePostImgUrl), ImageLoader.getImageListener(holder.rePostImage, R.drawable.img_loading, R.drawable.img_loading));
				holder.rePostImage.setVisibility(View.VISIBLE);

				holder.rePostImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent postImage = new Intent(activity, PhotoViewActivity.class);
						postImage.putExtra("imgUrl", item.rePostImgUrl);
						activity.startActivity(postImage);
					}
				});
			}
			else
				holder.rePostImage.setVisibility(View.GONE);
		}
		else
			holder.rePostContainer.setVisibility(View.GONE);

		// LOCATION
		if ((item.getCity() != null && item.getCity().length() > 0) || (item.getCountry() != null && item.getCountry().length() > 0)) {
			// Each field is hidden on its own; e.g. a city with an empty country shows only the
			// city, while the container stays visible.
			if (item.getCity() != null && item.getCity().length() > 0) {
				holder.itemCity.setText(item.getCity());
				holder.itemCity.setVisibility(View.VISIBLE);
			}
			else
				holder.itemCity.setVisibility(View.GONE);

			if (item.getCountry() != null && item.getCountry().length() > 0) {
				holder.itemCountry.setText(item.getCountry());
				holder.itemCountry.setVisibility(View.VISIBLE);
			}
			else
				holder.itemCountry.setVisibility(View.GONE);

			holder.locationContainer.setVisibility(View.VISIBLE);
		}
		else
			holder.locationContainer.setVisibility(View.GONE);

		// AUTHOR NAME
		holder.itemAuthor.setText(item.authorName);

		// TAG
		holder.itemTag.setText(item.tag);

		// AUTHOR VERIFY STATUS
		if (item.verified == 1)
			holder.verifyBadge.setVisibility(View.VISIBLE);
		else
			holder.verifyBadge.setVisibility(View.GONE);

		// AUTHOR PHOTO
		if (item.getAuthorPhotoUrl() != null && item.getAuthorPhotoUrl().length() != 0) {
			// The author photo is always made visible, using the default profile drawable when
			// there is no URL.
			holder.itemAuthorPhoto.setVisibility(View.VISIBLE);
			imageLoader.get(item.getAuthorPhotoUrl(), ImageLoader.getImageListener(holder.itemAuthorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));

		} else {
			holder.itemAuthorPhoto.setVisibility(View.VISIBLE);
			holder.itemAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
		}

		// Photo and name taps open ProfileActivity with authorId only when authorHidden is 0; for
		// any other value the tap does nothing.
		holder.itemAuthorPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (item.authorHidden == 0) {
					Intent profile = new Intent(activity, ProfileActivity.class);
					profile.putExtra("profileId", item.authorId);
					activity.startActivity(profile);
				}
			}
		});

		holder.itemAuthor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (item.authorHidden == 0) {
					Intent profile = new Intent(activity, ProfileActivity.class);
					profile.putExtra("profileId", item.authorId);
					activity.startActivity(profile);
				}
			}
		});

		holder.itemTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});

        // ACTION ICON
		holder.itemActionIcon.setVisibility(View.VISIBLE);

        // The position is read from the tag at tap time and handed to the ActionIconListener given
        // to the constructor.
        holder.itemActionIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int position = (Integer)view.getTag();

				itemClickListener.onActionIconClick(position);
			}
		});

        // LIKE CLICK LISTENER
		holder.itemLikeIcon.setOnClickListener(new ItemLikeListener(StreamAdapter.this, item));
		holder.likeLabel.setOnClickListener(new LoginLikeListener(StreamAdapter.this, item));

        // myLike is compared against null first, so an unknown state shows the inactive icon.
        if(item.myLike!=null && item.myLike)
			holder.itemLikeIcon.setImageResource(R.drawable.perk_active1);
        else
            holder.itemLikeIcon.setImageResource(R.drawable.perk);

        // COMMENT CLICK LISTENER
		holder.itemCommentIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment icon, comment label, post text and comments count all open
				// ViewItemActivity with item.id under "itemId".
				Intent viewIntent = new Intent(StreamAdapter.this.activity, ViewItemActivity.class);
				viewIntent.putExtra("itemId", item.id);
				StreamAdapter.this.activity.startActivity(viewIntent);
			}
		});

		// COMMENT CLICK LISTENER
		holder.commentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(StreamAdapter.this.activity, ViewItemActivity.class);
				viewIntent.putExtra("itemId", item.id);
				StreamAdapter.this.activity.startActivity(viewIntent);
			}
		});

        // ITEM PAGE CLICK LISTENER
		holder.itemPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(StreamAdapter.this.activity, ViewItemActivity.class);
				viewIntent.putExtra("itemId", item.id);
				StreamAdapter.this.activity.startActivity(viewIntent);
			}
		});

        // ITEM PAGE CLICK LISTENER
		holder.itemCommentsCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent(StreamAdapter.this.activity, ViewItemActivity.class);
				viewIntent.putExtra("itemId", item.id);
				StreamAdapter.this.activity.startActivity(viewIntent);
			}
		});

		// SHARE CLICK LISTENER
		holder.itemShareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share handlers look the item up from the tag when tapped and pass it to
				// ShareHelper built on the tapped view's context.
				int position = (Integer)v.getTag();
				FeedItem item = items.get(position);
				ShareHelper sharer = new ShareHelper(v.getContext());
				sharer.share(item);
			}
		});
        holder.shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                FeedItem item = items.get(position);
                ShareHelper sharer = new ShareHelper(v.getContext());
                sharer.share(item);
            }
        });
        if(item.shared!=null){
            holder.itemShareIcon.setImageResource(R.drawable.ic_menu_share);
        }

        // Zero or a negative count hides the shares number.
        if(item.sharesCount>0){
            holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
            holder.itemSharesCount.setVisibility(View.VISIBLE);
        }else{
            holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
            holder.itemSharesCount.setVisibility(View.GONE);
        }


        if(item.likesCount>0){
            holder.itemLikesCount.setText(Integer.toString(item.likesCount));
            holder.itemLikesCount.setVisibility(View.VISIBLE);

            // Singular label only for exactly 1, e.g. 1 gives "like" and 2 gives "likes". When the
            // count is 0 the label is cleared with the count hidden.
            if(item.likesCount==1)
                holder.likesLabel.setText("like");
            else
                holder.likesLabel.setText("likes");
        }else{
			holder.itemLikesCount.setText(Integer.toString(item.likesCount));
            holder.itemLikesCount.setVisibility(View.GONE);
            holder.likesLabel.setText("");
        }

        // The label is singular only for exactly one, e.g. 1 gives "comment" and 4 gives
        // "comments"; zero or less hides the count and clears the label.
        if(item.commentsCount>0){
            holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
            holder.itemCommentsCount.setVisibility(View.VISIBLE);

            if(item.commentsCount==1)
                holder.commentsLabel.setText("comment");
            else
                holder.commentsLabel.setText("comments");
        }else{
            holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
            holder.itemCommentsCount.setVisibility(View.GONE);
            holder.commentsLabel.setText("");
        }

        //LIKES COUNT - OPEN LIKES LIST
        holder.itemLikesCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Reachable only when likesCount is above 0, since the count view is hidden
                // otherwise; itemLikesUrl comes from ApiUrls, which this class implements.
                Intent viewIntent = new Intent(StreamAdapter.this.activity, LikersActivity.class);
                viewIntent.putExtra("itemId", item.id);
                viewIntent.putExtra("likesUrl", itemLikesUrl);
                StreamAdapter.this.activity.startActivity(viewIntent);
			}
		});

		// POST TIME
        holder.itemTimeAgo.setText(item.timeAgo);
        holder.itemTimeAgo.setVisibility(View.VISIBLE);

		// POST TO
        holder.itemMode.setText(item.accessMode != 0 ? activity.getString(R.string.label_post_to_followers) : activity.getString(R.string.label_post_to_public));
        // The label set above uses label_post_to_followers for any nonzero accessMode and
        // label_post_to_public for 0.
        holder.itemMode.setVisibility(View.VISIBLE);

		// POST CONTENT
		if (item.post != null && item.post.length() > 0) {
			// Built the same way as the repost text: the plain setText is replaced below by the
			// linkified spannable from Html.fromHtml.
			holder.itemPost.setText(item.post.replaceAll("<br>", "\n"));
			holder.itemPost.setVisibility(View.VISIBLE);

			holder.itemPost.setMovementMethod(LinkMovementMethod.getInstance());
			holder.itemPost.setText(textFormatter.linkifyHashtags(Html.fromHtml(item.post).toString(),
					StreamAdapter.this, selectedHashtagColor, "#5BCFF2"),
					TextView.BufferType.SPANNABLE);
		}
		else
			holder.itemPost.setVisibility(View.GONE);

		// POST IMAGE
		if (item.imgUrl != null && item.imgUrl.length() > 0) {
			holder.itemImage.setVisibility(View.VISIBLE);
			// The progress bar stays visible until Picasso reports success or failure for this
			// load.
			holder.progressBar.setVisibility(View.VISIBLE);
			// Final local copies so the anonymous Callback can reach the views.
			final ProgressBar pb = holder.progressBar;
			final ImageView img = holder.itemImage;

			Picasso.with(activity)
					.load(item.imgUrl)
					.into(holder.itemImage, new Callback() {
						@Override
						public void onSuccess() {
							pb.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							pb.setVisibility(View.GONE);
							// A failed load hides the progress bar and shows img_loading_error in
							// place of the photo.
							img.setImageResource(R.drawable.img_loading_error);
						}
					});

			holder.itemImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens PhotoViewActivity with the item's own imgUrl.
					Intent i = new Intent(activity, PhotoViewActivity.class);
					i.putExtra("imgUrl", item.imgUrl);
					activity.startActivity(i);
				}
			});
		}
		else
			holder.itemImage.setVisibility(View.GONE);

		return convertView;
	}



	/**
	 * Holds the child view references of one inflated row; it is stored as that row's tag and
	 * fetched again when the row is recycled.
	 */
	static final class ViewHolder {
		public TextView messageText;
		public RelativeLayout youTubeContainer;
		public ResizableImageView youTubeThumb;
		public ImageView youTubePlayButton;
		public ResizableImageView itemImage;
		public TextView itemAuthor;
		public EmojiconTextView itemPost;
		public TextView itemTag;
		public TextView itemTimeAgo;
		public TextView itemMode;
		public ImageView itemLikeIcon;
		public ImageView itemShareIcon;
		public ImageView itemCommentIcon;
		public ImageView itemActionIcon;
		public TextView commentsLabel;
		public TextView itemCommentsCount;
		public TextView itemLikesCount;
		public TextView itemSharesCount;
		public TextView likesLabel;
        public TextView likeLabel;
        public TextView commentLabel;
        public TextView shareLabel;
		public ImageView itemAuthorPhoto;
		public ImageView verifyBadge;
		public LinearLayout rePostContainer;
		public LinearLayout linkContainer;
		public ProgressBar progressBar;
		public LinearLayout locationContainer;
		public TextView itemCity;
		public TextView itemCountry;
		public ImageView rePostAuthorPhoto;
		public ResizableImageView rePostImage;
		public TextView rePostAuthor;
		public ImageView rePostVerifyBadge;
		public TextView linkTitle;
		public TextView linkDescription;
		public ImageView linkImage;
		public EmojiconTextView rePostText;
		public TextView rePostTimeAgo;
		public TextView rePostUsername;
        public Button followButton;
	}

}
