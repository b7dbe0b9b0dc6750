/*
 * Binds a list of FeedItem posts into recycled stream_list_row views, using a ViewHolder cached in
 * each row's tag. Each bind resets visibility for every optional part: link preview, video
 * thumbnail, repost, location, text, image and counters. It also attaches click listeners that
 * open other activities, share the post or send like requests through the three like listener
 * classes. Those classes write the reply into the same FeedItem and call notifyDataSetChanged,
 * which runs getView again. The feedMode flag chooses between the feed layout and the footerless
 * layout with answer labels and a question detail screen.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import com.almetix.app.R;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.ViewItemActivity;
import com.almetix.app.ViewQuestionItemActivity;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.util.HashtagLinker;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.SpanClickListener;
import com.almetix.app.util.ActionIconListener;
import com.almetix.app.view.ResizableImageView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

/**
 * Implementing ApiUrls lets itemLikesUrl be used unqualified below, and SpanClickListener lets
 * hashtag spans call back into onHashtagClick.
 */
public final class ProfileStreamAdapter extends BaseAdapter implements ApiUrls, SpanClickListener {
	public static int mode = 1;
    /**
     * Static, so one value is shared by every adapter instance; it is passed to the hashtag linker
     * as the highlight color and is 0 until something assigns it.
     */
    public static int highlightColor;
	private List<FeedItem> items;
	/**
	 * Taken from App when the adapter is constructed; getView fetches it again if it is still
	 * null.
	 */
	ImageLoader imageLoader = App.getInstance().getImageLoader();
	private LayoutInflater inflater;
	/**
	 * Package-visible so the like listener classes can reach it through owner.adapter.activity for
	 * toasts, strings and alerts.
	 */
	Activity activity;
	HashtagLinker linkifier;
	/**
	 * Unboxed in getView, so it must not be null. True gives the feed layout; false hides the
	 * footer and likes count and uses answer labels.
	 */
	Boolean feedMode;
	/**
	 * Receives the row position when a row's action icon is tapped.
	 */
	private ActionIconListener itemClickCallback;
	
	public ProfileStreamAdapter(Activity activity, List<FeedItem> items, ActionIconListener actionIconListener, Boolean feedMode) {
		this.activity = activity;
		// The list is kept by reference, so changes the caller makes to it appear after
		// notifyDataSetChanged.
		this.items = items;
		itemClickCallback = actionIconListener;
		this.feedMode = feedMode;
		linkifier = new HashtagLinker();
	}

	/**
	 * Called from the clickable hashtag spans made by linkifyHashtags; it opens HashtagsActivity
	 * with the tapped text as the "hashtag" extra.
	 */
	@Override
	public void onHashtagClick(CharSequence hashText) {
	    Intent hashIntent = new Intent(activity, HashtagsActivity.class);
	    hashIntent.putExtra("hashtag", hashText);
	    activity.startActivity(hashIntent);
	}

    public final void openYouTube(String youTubeId) {
        try {
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youTubeId));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // This second startActivity is outside the try, so an ActivityNotFoundException from
            // it is not caught here.
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youTubeId));
            activity.startActivity(intent);
        }
    }

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the position itself, so it is not stable when items are inserted or removed.
		return position;
	}

	/**
	 * Holds the child views of one row, found once when the row is inflated and stored as the
	 * row's tag so later binds skip findViewById.
	 */
	static final class ViewHolder {
		public TextView message;

		public ResizableImageView youTubeImage;
        public ImageView youTubePlayImage;
		public RelativeLayout youTubeContainer;

		public ResizableImageView itemImage;
		public TextView itemAuthor;
		
	    public ImageView verifyBadge;
	    public ImageView rePostVerifyBadge;
	    
		public TextView itemTag;
		public EmojiconTextView itemPost;
		public TextView itemTimeAgo;
		public TextView itemMode;
		
		public TextView itemLikesCount;
		public TextView itemCommentsCount;
		public TextView itemSharesCount;
		public ImageView itemLikeIcon;
		public TextView likeLabel;
		public ImageView itemShareIcon;
		public ImageView itemCommentIcon;
		public TextView commentLabel;

        public ImageView itemAction;
		public ImageView itemAuthorPhoto;
		public TextView itemCity;
		public TextView itemCountry;
		public LinearLayout locationContainer;
		
		public LinearLayout rePostContainer;
		public ImageView rePostAuthorPhoto;
		public ResizableImageView rePostImage;
		public TextView rePostAuthor;
		public TextView rePostUsername;
		public TextView rePostTimeAgo;
		public EmojiconTextView rePostPost;
		
		public LinearLayout linkContainer;
		public TextView linkTitle;
		public TextView linkDescription;
		public ImageView linkImage;
		public ProgressBar progressBar;
		public Button followButton;
		
		public MaterialRippleLayout itemLikeButton;
		public MaterialRippleLayout itemCommentButton;
		public MaterialRippleLayout itemShareButton;
		public TextView likesLabel;
		public TextView commentsLabel;
		public TextView sharesLabel;
		public LinearLayout cardFooterContainer;
		public TextView shareLabel;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {

		// Inflate layout with view holder
		ViewHolder holder;

		// The inflater is fetched on the first bind and reused afterwards.
		if (inflater == null) inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			// A new row is inflated only when the list has none to recycle; the holder is then
			// filled once for its lifetime.
			convertView = inflater.inflate(R.layout.stream_list_row, null);

			holder = new ViewHolder();

			holder.message = (TextView) convertView.findViewById(R.id.message);
			
			holder.youTubeImage = (ResizableImageView) convertView.findViewById(R.id.youTubeImg);
            holder.youTubePlayImage = (ImageView) convertView.findViewById(R.id.youTubePlayImg);
            holder.youTubeContainer = (RelativeLayout) convertView.findViewById(R.id.youTubeVideoContainer);

			holder.itemImage = (ResizableImageView) convertView.findViewById(R.id.itemImg);
			holder.itemAuthor = (TextView) convertView.findViewById(R.id.itemAuthor);
			holder.verifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge);
			// Hidden on creation; each bind below sets it again from item.verified.
			holder.verifyBadge.setVisibility(View.GONE);
			
			holder.itemTag = (TextView) convertView.findViewById(R.id.itemTag);
			holder.itemPost = (EmojiconTextView) convertView.findViewById(R.id.itemPost);
			holder.itemTimeAgo = (TextView) convertView.findViewById(R.id.itemTimeAgo);
			holder.itemMode = (TextView) convertView.findViewById(R.id.itemMode);
			
			holder.itemLikesCount = (TextView) convertView.findViewById(R.id.itemLikesCount);
			holder.likeLabel = (TextView) convertView.findViewById(R.id.likeLabel);
			holder.itemSharesCount = (TextView) convertView.findViewById(R.id.itemSharesCount);
			holder.itemCommentsCount = (TextView) convertView.findViewById(R.id.itemCommentsCount);
			holder.itemLikeIcon = (ImageView) convertView.findViewById(R.id.itemLike);
			holder.itemLikeButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemLikeButton);
			
			holder.itemShareIcon = (ImageView) convertView.findViewById(R.id.itemShare);
            holder.itemShareButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemShareButton);
            holder.shareLabel = (TextView) convertView.findViewById(R.id.shareLabel);
			
			holder.itemCommentIcon = (ImageView) convertView.findViewById(R.id.itemComment);
            holder.itemCommentButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemCommentButton);
            holder.commentLabel = (TextView) convertView.findViewById(R.id.commentLabel);
			
			holder.itemAction = (ImageView) convertView.findViewById(R.id.itemAction);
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
			holder.rePostPost = (EmojiconTextView) convertView.findViewById(R.id.rePostItemPost);
			holder.rePostTimeAgo = (TextView) convertView.findViewById(R.id.rePostItemTimeAgo);
			
			holder.linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
			holder.linkTitle = (TextView) convertView.findViewById(R.id.linkTitle);
			holder.linkDescription = (TextView) convertView.findViewById(R.id.linkDescription);
			holder.linkImage = (ImageView) convertView.findViewById(R.id.linkImage);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.followButton = (Button) convertView.findViewById(R.id.btn_question_follow);
			// Hidden only at creation; getView never shows it.
			holder.followButton.setVisibility(ImageView.GONE);
			
			holder.cardFooterContainer = (LinearLayout) convertView.findViewById(R.id.cardFooterContainer);
			holder.likesLabel = (TextView) convertView.findViewById(R.id.likesLabel);
			holder.sharesLabel = (TextView) convertView.findViewById(R.id.sharesLabel);
			holder.commentsLabel = (TextView) convertView.findViewById(R.id.commentsLabel);
			
			// Storing the holder as the row's tag is what the else branch relies on when the row
			// comes back as convertView.
			convertView.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		if (imageLoader == null) imageLoader = App.getInstance().getImageLoader();
		
		// Every child is tagged with the current position on each bind, because a recycled row
		// still carries the previous item's position. The action icon and LikeTagListener read
		// this tag on click.
		holder.youTubeImage.setTag(position);
        holder.youTubePlayImage.setTag(position);
        holder.youTubeContainer.setTag(position);
	    
		holder.itemImage.setTag(position);
		holder.itemAuthor.setTag(position);
		holder.verifyBadge.setTag(position);
		holder.itemTag.setTag(position);
		holder.itemPost.setTag(position);
		holder.itemTimeAgo.setTag(position);
		holder.itemMode.setTag(position);

		holder.itemLikesCount.setTag(position);
		holder.itemSharesCount.setTag(position);
		holder.itemCommentsCount.setTag(position);
		holder.itemLikeIcon.setTag(position);
		holder.itemLikeButton.setTag(position);
		holder.likeLabel.setTag(position);
		holder.itemShareIcon.setTag(position);
		holder.itemShareButton.setTag(position);
		holder.shareLabel.setTag(position);
		holder.itemCommentIcon.setTag(position);
		holder.itemCommentButton.setTag(position);
		holder.commentLabel.setTag(position);
		holder.itemAction.setTag(position);

		holder.itemAuthorPhoto.setTag(position);
		holder.itemCity.setTag(position);
		holder.itemCountry.setTag(position);
		holder.locationContainer.setTag(position);
		
		holder.rePostContainer.setTag(position);
		holder.rePostImage.setTag(position);
		holder.rePostAuthorPhoto.setTag(position);
		holder.rePostAuthor.setTag(position);
		holder.rePostVerifyBadge.setTag(position);
		holder.rePostUsername.setTag(position);
		holder.rePostPost.setTag(position);
		holder.rePostTimeAgo.setTag(position);
		holder.linkImage.setTag(position);
	    holder.linkTitle.setTag(position);
	    holder.linkDescription.setTag(position);
	    holder.linkContainer.setTag(position);
		
		final FeedItem item = items.get(position);
		
	    // Reset first because a recycled row may still show these from an earlier item; message is
	    // never made visible in this method.
	    holder.linkContainer.setVisibility(LinearLayout.GONE);
		holder.progressBar.setVisibility(ProgressBar.GONE);
		holder.message.setVisibility(TextView.GONE);
			
		// The link preview appears only when linkUrl is non-null and non-empty.
		if (item.linkUrl != null && item.linkUrl.length() > 0) {
			holder.linkContainer.setVisibility(LinearLayout.VISIBLE);
			holder.linkContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!item.linkUrl.startsWith("https://") && !item.linkUrl.startsWith("http://")){
			            item.linkUrl = "http://" + item.linkUrl;
			        }
			        Intent webIntent = new Intent(Intent.ACTION_VIEW);
			        webIntent.setData(Uri.parse(item.linkUrl));
			        activity.startActivity(webIntent);
				}	
			});

			if (item.linkImageUrl != null && item.linkImageUrl.length() != 0) {
                // Volley shows img_link while loading and on failure.
                imageLoader.get(item.linkImageUrl, ImageLoader.getImageListener(holder.linkImage, R.drawable.img_link, R.drawable.img_link));
            } else {
                holder.linkImage.setImageResource(R.drawable.img_link);
            }

			if (item.linkTitle != null && item.linkTitle.length() != 0) {
				holder.linkTitle.setText(item.linkTitle);
			} else {
				// Fallback title when the item has no link title.
				holder.linkTitle.setText("Link");
			}
			
			if (item.linkDescription != null && item.linkDescription.length() != 0) {
				holder.linkDescription.setText(item.linkDescription);
				holder.linkDescription.setVisibility(TextView.VISIBLE);
			} else {
				holder.linkDescription.setVisibility(TextView.GONE);
			}
		} else {
			holder.linkContainer.setVisibility(LinearLayout.GONE);
		}

		// The video block is shown whenever a thumbnail URL exists; taps on the thumbnail and on
		// the play image both open item.youtubeId.
		if (item.youtubeImageUrl != null && item.youtubeImageUrl.length() != 0) {
		    holder.youTubeContainer.setVisibility(RelativeLayout.VISIBLE);
            imageLoader.get(item.youtubeImageUrl, ImageLoader.getImageListener(holder.youTubeImage, R.drawable.img_loading, R.drawable.img_loading));
		    holder.youTubeImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openYouTube(item.youtubeId);
                }
            });

            holder.youTubePlayImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openYouTube(item.youtubeId);
                }
            });
		}
		else {
            holder.youTubeContainer.setVisibility(RelativeLayout.GONE);
		}

        // In the non-feed layout the footer, the likes and shares labels and the likes count are
        // hidden. The later likes-count code changes visibility only in feed mode, so the count
        // stays hidden here.
        if (!feedMode) {
            holder.cardFooterContainer.setVisibility(View.GONE); // LinearLayout.GONE
            holder.likesLabel.setVisibility(View.GONE); // TextView.GONE
            holder.sharesLabel.setVisibility(View.GONE); // TextView.GONE
			
			holder.itemLikesCount.setVisibility(View.GONE); // TextView.GONE
			// Only exactly 1 takes the singular label; 0 and 2 both use answers_label.
			if (item.commentsCount == 1)
				holder.commentsLabel.setText(R.string.answer_label);
			else
				holder.commentsLabel.setText(R.string.answers_label);
		}

		// The repost block needs a nonzero rePostId and rePostRemoved equal to 0; otherwise it is
		// hidden at the end of this branch.
		if (item.rePostId != 0 && item.rePostRemoved == 0) {
			holder.rePostContainer.setVisibility(LinearLayout.VISIBLE);
			
			holder.rePostTimeAgo.setText(item.rePostTimeAgo);
			holder.rePostTimeAgo.setVisibility(TextView.VISIBLE);
			
			holder.rePostAuthor.setText(item.rePostAuthorName);
			
			holder.rePostUsername.setText("@"+item.rePostUsername);
			
			// Only the value 1 shows the badge; any other value hides it.
			if (item.rePostVerified == 1) {
				holder.rePostVerifyBadge.setVisibility(TextView.VISIBLE);
			} else {
				holder.rePostVerifyBadge.setVisibility(TextView.GONE);
			}
			
			// In both branches the photo is visible. An empty URL shows the default profile
			// drawable directly, while a URL loads through Volley with the same drawable as
			// placeholder.
			if(item.getRePostAuthorPhotoUrl().length() != 0) {
				holder.rePostAuthorPhoto.setVisibility(ImageView.VISIBLE);
				imageLoader.get(item.getRePostAuthorPhotoUrl(), ImageLoader.getImageListener(holder.rePostAuthorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
			} else {
				holder.rePostAuthorPhoto.setVisibility(ImageView.VISIBLE);
                holder.rePostAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
			}
			
			// The photo, the name and the username of the repost all open ViewItemActivity for the
			// reposted item, not the author's profile.
			holder.rePostAuthorPhoto.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 Intent intent = new Intent(activity, ViewItemActivity.class);
                	 intent.putExtra("itemId", item.rePostId);
                	 activity.startActivity(intent);
                 }
            });
			
			holder.rePostAuthor.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 Intent intent = new Intent(activity, ViewItemActivity.class);
                	 intent.putExtra("itemId", item.rePostId);
                	 activity.startActivity(intent);
                 }
            });
			
			holder.rePostUsername.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 Intent intent = new Intent(activity, ViewItemActivity.class);
                	 intent.putExtra("itemId", item.rePostId);
                	 activity.startActivity(intent);
                 }
            });
			
			if (item.rePostPost != null && item.rePostPost.length() > 0) {
				// This text is replaced at the second setText below. The final text comes from
				// Html.fromHtml, which drops tags and turns <br> into line breaks.
				holder.rePostPost.setText(item.rePostPost.replaceAll("<br>", "\n"));
				holder.rePostPost.setVisibility(View.VISIBLE);
				// LinkMovementMethod is needed so the hashtag spans receive taps.
				holder.rePostPost.setMovementMethod(LinkMovementMethod.getInstance());

				String hashTaggedPost = Html.fromHtml(item.rePostPost).toString();
				
				// linkifyHashtags returns text whose hashtags are clickable spans that call
				// onHashtagClick on this adapter; BufferType.SPANNABLE keeps those spans.
				holder.rePostPost.setText(linkifier.linkifyHashtags(hashTaggedPost, this, highlightColor, "#5BCFF2"), TextView.BufferType.SPANNABLE);
			} else {
				holder.rePostPost.setVisibility(View.GONE);
			}
			
			// The repost image is shown only for a non-empty URL; tapping it opens
			// PhotoViewActivity with that URL.
			if (item.rePostImgUrl != null && item.rePostImgUrl.length() > 0) {
                imageLoader.get(item.rePostImgUrl, ImageLoader.getImageListener(holder.rePostImage, R.drawable.img_loading, R.drawable.img_loading));

				holder.rePostImage.setVisibility(ImageView.VISIBLE);
				holder.rePostImage.setOnClickListener(new View.OnClickListener() {
	               	 @Override
	               	 public void onClick(View v) {
	               		 Intent intent = new Intent(activity, PhotoViewActivity.class);
	               		 intent.putExtra("imgUrl", item.rePostImgUrl);
	               		 activity.startActivity(intent);
	               	 }
	            });
			} else {
				holder.rePostImage.setVisibility(ImageView.GONE);
			}
			
		} else {
			holder.rePostContainer.setVisibility(LinearLayout.GONE);
		}
		
		// The location row shows if either field is non-empty, and each field is then shown on its
		// own. For example, city "Paris" with an empty country shows the container and the city
		// and hides the country.
		if ((item.getCity() != null && item.getCity().length() > 0) || (item.getCountry() != null && item.getCountry().length() > 0) ) {
			if (item.getCity() != null && item.getCity().length() > 0) {
				holder.itemCity.setText(item.getCity());
				holder.itemCity.setVisibility(holder.itemCity.VISIBLE);
			} else {
				holder.itemCity.setVisibility(holder.itemCity.GONE);
			}
			
			if (item.getCountry() != null && item.getCountry().length() > 0) {
				holder.itemCountry.setText(item.getCountry());
				holder.itemCountry.setVisibility(holder.itemCountry.VISIBLE);
			} else {
				holder.itemCountry.setVisibility(holder.itemCountry.GONE);
			}
			
			holder.locationContainer.setVisibility(holder.locationContainer.VISIBLE);
		} else {
			holder.locationContainer.setVisibility(holder.locationContainer.GONE);
		}
		
		
		holder.itemAuthor.setText(item.authorName);
		
		// The tag text is shown only in feed mode.
		if (feedMode) {
			holder.itemTag.setVisibility(TextView.VISIBLE);
			holder.itemTag.setText(item.tag);
		} else {
			holder.itemTag.setVisibility(TextView.GONE);
		}

		if (item.verified == 1) {
			holder.verifyBadge.setVisibility(TextView.VISIBLE);
		} else {
			holder.verifyBadge.setVisibility(TextView.GONE);
		}
		
		// A missing or empty photo URL shows the default drawable; otherwise Volley loads the URL
		// with that drawable as placeholder and error image.
		if (item.getAuthorPhotoUrl() != null && item.getAuthorPhotoUrl().length() != 0) {
			holder.itemAuthorPhoto.setVisibility(ImageView.VISIBLE);
			imageLoader.get(item.getAuthorPhotoUrl(), ImageLoader.getImageListener(holder.itemAuthorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
		} else {
			holder.itemAuthorPhoto.setVisibility(ImageView.VISIBLE);
			holder.itemAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
		}

		holder.itemAction.setVisibility(ImageView.VISIBLE);
		// The position comes from the view's tag, not the captured parameter, so it matches
		// whatever getView last bound to this row.
		holder.itemAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                itemClickCallback.onActionIconClick(pos);
            }
        });
		
		// The button, the icon and the label each get their own listener chain, all posting to
		// likeItemsUrl for this item. New listeners per bind keep them pointing at the current
		// item when the row is reused.
		holder.itemLikeButton.setOnClickListener(new ProfileLikeButtonListener(ProfileStreamAdapter.this, item));
		holder.itemLikeIcon.setOnClickListener(new LikeListener(ProfileStreamAdapter.this, item));
        holder.likeLabel.setOnClickListener(new LikeTagListener(ProfileStreamAdapter.this, item));

		
		// When myLike is null the icon shows not liked.
		if (item.myLike != null) {
			if (item.myLike)
				holder.itemLikeIcon.setImageResource(R.drawable.perk_active1);
			else 
				holder.itemLikeIcon.setImageResource(R.drawable.perk);
		}
		else
			holder.itemLikeIcon.setImageResource(R.drawable.perk);

		// The comment button, the comment icon, the comment count and the comment label all open
		// ViewItemActivity with item.id.
		holder.itemCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ViewItemActivity.class);
	            intent.putExtra("itemId", item.id);
	            activity.startActivity(intent);
			}
		});
		holder.itemCommentIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ViewItemActivity.class);
	            intent.putExtra("itemId", item.id);
	            activity.startActivity(intent);
			}
		});
		holder.itemCommentsCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ViewItemActivity.class);
	            intent.putExtra("itemId", item.id);
	            activity.startActivity(intent);
			}
		});
		holder.commentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ViewItemActivity.class);
	            intent.putExtra("itemId", item.id);
	            activity.startActivity(intent);
			}
		});
		
		// The share button, the share icon and the share label each build a ShareHelper from the
		// tapped view's context and share this item.
		holder.itemShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareHelper shareHelper = new ShareHelper(view.getContext());
                shareHelper.share(item);
			}
		});
		holder.itemShareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareHelper shareHelper = new ShareHelper(view.getContext());
                shareHelper.share(item);
			}
		});
		holder.shareLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareHelper shareHelper = new ShareHelper(view.getContext());
                shareHelper.share(item);
			}
		});

		if (item.shared != null) {
			if (item.shared)
				holder.itemShareIcon.setImageResource(R.drawable.ic_menu_share);
			else 
				holder.itemShareIcon.setImageResource(R.drawable.ic_menu_share);
		}

		// A count of 0 hides the view; the text is still set so the view never keeps a stale
		// number.
		if (item.sharesCount > 0) {
			holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
			holder.itemSharesCount.setVisibility(TextView.VISIBLE);
		} else {
			holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
			holder.itemSharesCount.setVisibility(TextView.GONE);
		}
		
		// For example, likesCount 3 in feed mode shows "3"; likesCount 0 hides the view. In the
		// other mode only the text changes and the view stays hidden.
		if (item.likesCount > 0) {
			holder.itemLikesCount.setText(Integer.toString(item.likesCount));
			if (feedMode) {
				holder.itemLikesCount.setVisibility(TextView.VISIBLE);
			}
		} else {
			holder.itemLikesCount.setText(Integer.toString(item.likesCount));
			if (feedMode) {
				holder.itemLikesCount.setVisibility(TextView.GONE);
			}
		}
		
		// A comments count of 0 hides the view, as for shares.
		if (item.commentsCount > 0) {
			holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
			holder.itemCommentsCount.setVisibility(TextView.VISIBLE);
		} else {
			holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
			holder.itemCommentsCount.setVisibility(TextView.GONE);
		}
		
		// Tapping the likes count opens LikersActivity with the item id and the itemLikesUrl from
		// ApiUrls.
		holder.itemLikesCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	 Intent intent = new Intent(activity, LikersActivity.class); 
	             intent.putExtra("itemId", item.id);
	             intent.putExtra("likesUrl", itemLikesUrl);
            	 activity.startActivity(intent);
            }
        });

		holder.itemTimeAgo.setText(item.timeAgo);
		holder.itemTimeAgo.setVisibility(TextView.VISIBLE);
		
		// A nonzero accessMode shows the followers label; zero shows the public label.
		holder.itemMode.setText(item.accessMode != 0 ? activity.getString(R.string.label_post_to_followers) : activity.getString(R.string.label_post_to_public));
		holder.itemMode.setVisibility(TextView.VISIBLE);
		
		// The body text follows the same steps as the repost text: a provisional setText, then
		// HTML stripped to plain text with hashtags linked as spans.
		if (item.post != null && item.post.length() > 0) {
			holder.itemPost.setText(item.post.replaceAll("<br>", "\n"));
			holder.itemPost.setVisibility(View.VISIBLE);
			holder.itemPost.setMovementMethod(LinkMovementMethod.getInstance());
			
			String hashTaggedPost = Html.fromHtml(item.post).toString();
			
			holder.itemPost.setText(linkifier.linkifyHashtags(hashTaggedPost, this, highlightColor, "#5BCFF2"), TextView.BufferType.SPANNABLE);
		} else {
			holder.itemPost.setVisibility(View.GONE);
		}
		
		// A progress bar is shown while Picasso loads the image and is hidden on success or
		// failure; on failure the error drawable replaces the image.
		if (item.imgUrl != null && item.imgUrl.length() > 0) {
			holder.itemImage.setVisibility(ResizableImageView.VISIBLE);
			
			holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			// The progress bar and image view are copied into final locals so the callback can
			// reach them.
			final ProgressBar progress = holder.progressBar;
			final ImageView image = holder.itemImage;
			// Picasso manages this request per ImageView, so when a recycled row is bound again
			// the newer load takes the view.
			Picasso.with(activity)
		    	.load(item.imgUrl)
                .into(holder.itemImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError() {
                        progress.setVisibility(View.GONE);
                        image.setImageResource(R.drawable.img_loading_error);
                    }
                });
			
			holder.itemImage.setOnClickListener(new View.OnClickListener() {
               	 @Override
               	 public void onClick(View v) {
               		 Intent intent = new Intent(activity, PhotoViewActivity.class);
               		 intent.putExtra("imgUrl", item.imgUrl);
               		 activity.startActivity(intent);
               	 }
            });
		} else {
			holder.itemImage.setVisibility(ResizableImageView.GONE);
		}
		
		// Tapping the body opens ViewItemActivity in feed mode and ViewQuestionItemActivity
		// otherwise, passing item.id in both cases.
		holder.itemPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent;

                if (feedMode) {
                    intent = new Intent(activity, ViewItemActivity.class);
                } else {
                    intent = new Intent(activity, ViewQuestionItemActivity.class);
                }
	            intent.putExtra("itemId", item.id);
	            activity.startActivity(intent);
			}
		});

		// The returned row may be a recycled one; every optional part was set above, so no state
		// carries over from its previous item.
		return convertView;
	}
	
}
