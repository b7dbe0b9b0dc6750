/*
 * Adapter that turns a list of FeedItem posts into rows of the stream_list_row layout. getView
 * inflates each row once and caches its child views in a ViewHolder. On every bind it fills text,
 * images, visibility and click handlers from the item at that position, and showDetails chooses a
 * full or compact layout. Taps open other screens with the item's id, share the item, open its
 * link or video, or pass the row position to the ActionIconListener. Like taps go to the
 * Like*Listener classes, whose responses write likesCount and myLike back onto the same FeedItem
 * and call notifyDataSetChanged, which runs getView again to redraw.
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
import com.almetix.app.R;
import com.android.volley.toolbox.ImageLoader;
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
 * Implements SpanClickListener so the hashtag spans built in getView call back into
 * onHashtagClick. Implementing ApiUrls makes questionItemLikesUrl usable without qualification.
 */
@SuppressWarnings("deprecation")
public final class QuestionStreamAdapter extends BaseAdapter implements ApiUrls, SpanClickListener {
    /**
     * Created lazily on the first getView call from the activity's layout inflater service.
     */
    private LayoutInflater inflater;
    public static int defaultMode = 1;
    /**
     * Static, so it is shared by every adapter instance. It starts at 0 and is passed to
     * linkifyHashtags for both post and repost text.
     */
    public static int hashtagMode;
	/**
	 * Receives the row position when a row's action icon is tapped.
	 */
	private ActionIconListener itemActionListener;
    ImageLoader imageLoader;
    /**
     * Package-private so the like listeners can reach it for toasts and alerts; the adapter also
     * uses it to start every activity it opens.
     */
    Activity activity;
    /**
     * Holds the caller's list reference itself, so getCount, getItem and getView see later changes
     * after notifyDataSetChanged.
     */
    private List<FeedItem> items;
    /**
     * Boxed flag read in getView. True shows the tag and the like count. False hides the footer,
     * the likes and shares labels and the like count, and shows an answers label instead.
     */
    Boolean showDetails;
    HashtagLinker linkifier;

    /**
     * Caches a row's child views so findViewById runs once per inflated row instead of on every
     * bind. It is stored as the row's tag and read back when the list hands the row in again as
     * convertView.
     */
    static final class ViewHolder {
        public TextView message;
        public ResizableImageView youTubeImg;
        public ImageView youTubePlayImg;
        public RelativeLayout youTubeContainer;
        public ResizableImageView itemImg;
        public TextView itemAuthor;
        public ImageView verifyBadge;
        public TextView itemTag;
        public EmojiconTextView itemPost;
        public TextView itemTimeAgo;
        public TextView anonymousFlag;
        public TextView itemMode;
        public TextView itemLikesCount;
        public TextView likeLabel;
        public TextView shareLabel;
        public TextView itemCommentsCount;
        public TextView itemSharesCount;
        public ImageView likeIcon;
        public ImageView shareIcon;
        public ImageView commentIcon;
        public ImageView itemAction;
        public ImageView itemAuthorPhoto;
        public TextView itemCity;
        public TextView itemCountry;
        public LinearLayout locationContainer;
        public LinearLayout rePostContainer;
        public ImageView repostAuthorPhoto;
        public ResizableImageView repostImg;
        public TextView repostAuthor;
        public ImageView repostVerifyBadge;
        public TextView repostUsername;
        public EmojiconTextView repostPost;
        public TextView repostTimeAgo;
        public MaterialRippleLayout likeButton;
        public MaterialRippleLayout commentButton;
        public MaterialRippleLayout shareButton;
        public LinearLayout linkContainer;
        public TextView linkTitle;
        public TextView linkDescription;
        public ImageView linkImage;
        public ProgressBar progressBar;
        public Button followButton;
        public LinearLayout cardFooter;
        public TextView likesLabel;
        public TextView sharesLabel;
        public TextView commentsLabel;
        public TextView commentLabel;
    }

    /**
     * Stores the activity, list, action listener and mode, takes the shared ImageLoader from App,
     * and creates the HashtagLinker used for post text.
     */
    public QuestionStreamAdapter(Activity activity, List<FeedItem> feedItems, ActionIconListener listener, Boolean showDetails) {
        imageLoader = App.getInstance().getImageLoader();
        this.activity = activity;
        this.items = feedItems;
        this.itemActionListener = listener;
        this.showDetails = showDetails;

        linkifier = new HashtagLinker();
    }

	@Override
    public void onHashtagClick(CharSequence clickedText) {
        Intent openHashtagIntent = new Intent(activity, HashtagsActivity.class);
        openHashtagIntent.putExtra("hashtag", clickedText);
        activity.startActivity(openHashtagIntent);
    }

    /**
     * First tries the vnd.youtube scheme. If no installed activity handles it, startActivity
     * throws ActivityNotFoundException and the same video id is opened as a web watch page
     * instead.
     */
    public void openYoutube(String videoId){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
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

    /**
     * Binds items[position] into a reused or newly inflated row. Recycled rows still hold the
     * previous item's state, so the sections below set visibility in both branches and replace
     * their click listeners on each bind. This keeps the earlier item's content and ids out of the
     * current row.
     */
    @SuppressWarnings("ConstantConditions")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {

            // Runs only for a brand-new row. Recycled rows skip straight to binding with the
            // cached holder.
            convertView = inflater.inflate(
                    R.layout.stream_list_row, null);

            holder = new ViewHolder();

            // allocate the handles
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.youTubeImg = (ResizableImageView) convertView.findViewById(R.id.youTubeImg);
            holder.youTubePlayImg = (ImageView) convertView.findViewById(R.id.youTubePlayImg);
            holder.youTubeContainer = (RelativeLayout) convertView.findViewById(R.id.youTubeVideoContainer);
            holder.itemImg = (ResizableImageView) convertView.findViewById(R.id.itemImg);
            holder.itemAuthor = (TextView) convertView.findViewById(R.id.itemAuthor);
            holder.verifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge);
            // Hidden at creation; the verified checks further down then set it on each bind.
            holder.verifyBadge.setVisibility(View.GONE);
            holder.itemTag = (TextView) convertView.findViewById(R.id.itemTag);
            holder.itemPost = (EmojiconTextView) convertView.findViewById(R.id.itemPost);
            holder.itemTimeAgo = (TextView) convertView.findViewById(R.id.itemTimeAgo);
            holder.anonymousFlag = (TextView) convertView.findViewById(R.id.anonymousFlag);
            holder.itemMode = (TextView) convertView.findViewById(R.id.itemMode);
            holder.itemLikesCount = (TextView) convertView.findViewById(R.id.itemLikesCount);
            holder.likeLabel = (TextView) convertView.findViewById(R.id.likeLabel);
            holder.itemSharesCount = (TextView) convertView.findViewById(R.id.itemSharesCount);
            holder.itemCommentsCount = (TextView) convertView.findViewById(R.id.itemCommentsCount);
            holder.likeIcon = (ImageView) convertView.findViewById(R.id.itemLike);
            holder.likeButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemLikeButton);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.itemShare);
            holder.shareButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemShareButton);
            holder.shareLabel = (TextView) convertView.findViewById(R.id.shareLabel);
            holder.commentIcon = (ImageView) convertView.findViewById(R.id.itemComment);
            holder.commentButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemCommentButton);
            holder.commentLabel = (TextView) convertView.findViewById(R.id.commentLabel);
            holder.itemAction = (ImageView) convertView.findViewById(R.id.itemAction);
            holder.itemAuthorPhoto = (ImageView) convertView.findViewById(R.id.itemAuthorPhoto);
            holder.itemCity = (TextView) convertView.findViewById(R.id.itemCity);
            holder.itemCountry = (TextView) convertView.findViewById(R.id.itemCountry);
            holder.locationContainer = (LinearLayout) convertView.findViewById(R.id.locationContainer);
            holder.rePostContainer = (LinearLayout) convertView.findViewById(R.id.rePostContainer);
            holder.repostAuthorPhoto = (ImageView) convertView.findViewById(R.id.rePostItemAuthorPhoto);
            holder.repostImg = (ResizableImageView) convertView.findViewById(R.id.rePostItemImg);
            holder.repostAuthor = (TextView) convertView.findViewById(R.id.rePostItemAuthor);
            holder.repostVerifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge2);
            holder.repostVerifyBadge.setVisibility(View.GONE);
            holder.repostUsername = (TextView) convertView.findViewById(R.id.rePostItemUsername);
            holder.repostPost = (EmojiconTextView) convertView.findViewById(R.id.rePostItemPost);
            holder.repostTimeAgo = (TextView) convertView.findViewById(R.id.rePostItemTimeAgo);
            holder.linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
            holder.linkTitle = (TextView) convertView.findViewById(R.id.linkTitle);
            holder.linkDescription = (TextView) convertView.findViewById(R.id.linkDescription);
            holder.linkImage = (ImageView) convertView.findViewById(R.id.linkImage);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.followButton = (Button) convertView.findViewById(R.id.btn_question_follow);
            // Hidden once when the row is created; the binding code below never touches it again.
            holder.followButton.setVisibility(View.GONE);
            holder.cardFooter = (LinearLayout) convertView.findViewById(R.id.cardFooterContainer);
            holder.likesLabel = (TextView) convertView.findViewById(R.id.likesLabel);
            holder.sharesLabel = (TextView) convertView.findViewById(R.id.sharesLabel);
            holder.commentsLabel = (TextView) convertView.findViewById(R.id.commentsLabel);

            // Putting the holder on the row's tag is what lets the else branch recover it for
            // recycled rows.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Fetches the loader again if it was not available when the adapter was built.
        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        // Child tags are rewritten with the current position on every bind, so a recycled view
        // never reports its old row. The itemAction handler reads the tag back to find out which
        // row was tapped.
        holder.youTubeImg.setTag(position);
        holder.youTubePlayImg.setTag(position);
        holder.youTubeContainer.setTag(position);
        holder.itemImg.setTag(position);
        holder.itemAuthor.setTag(position);
        holder.verifyBadge.setTag(position);
        holder.itemTag.setTag(position);
        holder.itemPost.setTag(position);
        holder.itemTimeAgo.setTag(position);
        holder.anonymousFlag.setTag(position);
        holder.itemMode.setTag(position);
        holder.itemLikesCount.setTag(position);
        holder.itemSharesCount.setTag(position);
        holder.itemCommentsCount.setTag(position);
        holder.likeIcon.setTag(position);
        holder.likeButton.setTag(position);
        holder.likeLabel.setTag(position);
        holder.shareIcon.setTag(position);
        holder.shareButton.setTag(position);
        holder.shareLabel.setTag(position);
        holder.commentIcon.setTag(position);
        holder.commentButton.setTag(position);
        holder.commentLabel.setTag(position);
        holder.itemAction.setTag(position);
        holder.itemAuthorPhoto.setTag(position);
        holder.itemCity.setTag(position);
        holder.itemCountry.setTag(position);
        holder.locationContainer.setTag(position);
        holder.rePostContainer.setTag(position);
        holder.repostImg.setTag(position);
        holder.repostAuthorPhoto.setTag(position);
        holder.repostAuthor.setTag(position);
        holder.repostVerifyBadge.setTag(position);
        holder.repostUsername.setTag(position);
        holder.repostPost.setTag(position);
        holder.repostTimeAgo.setTag(position);
        holder.linkImage.setTag(position);
        holder.linkTitle.setTag(position);
        holder.linkDescription.setTag(position);
        holder.linkContainer.setTag(position);

        final FeedItem item = items.get(position);

        // An accessMode of exactly 1 shows the anonymous flag; any other value hides it.
        if (item.accessMode == 1)
            holder.anonymousFlag.setVisibility(View.VISIBLE);
        else
            holder.anonymousFlag.setVisibility(View.GONE);

        // Link init
        holder.linkContainer.setVisibility(View.GONE);
        // The progress bar is hidden by default and shown again only while a main image loads.
        holder.progressBar.setVisibility(View.GONE);
        holder.message.setVisibility(View.GONE);

        // The link card appears only for a non-null, non-empty linkUrl.
        if (item.linkUrl != null && item.linkUrl.length() > 0) {
            holder.linkContainer.setVisibility(View.VISIBLE);
            holder.linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.linkUrl.startsWith("https://") && !item.linkUrl.startsWith("http://")){
                        item.linkUrl = "http://" + item.linkUrl;
                    }
                    Intent openUrl = new Intent(Intent.ACTION_VIEW);
                    openUrl.setData(Uri.parse(item.linkUrl));
                    activity.startActivity(openUrl);
                }
            });

            // img_link serves as both the placeholder and the error image; with no image URL it is
            // set directly.
            if (item.linkImageUrl != null && item.linkImageUrl.length() != 0)
                imageLoader.get(item.linkImageUrl, ImageLoader.getImageListener(holder.linkImage, R.drawable.img_link, R.drawable.img_link));
            else
                holder.linkImage.setImageResource(R.drawable.img_link);

            // An empty or null title falls back to the literal text "Link".
            if (item.linkTitle != null && item.linkTitle.length() != 0)
                holder.linkTitle.setText(item.linkTitle);
            else
                holder.linkTitle.setText("Link");

            // The description line is hidden unless there is text for it.
            if (item.linkDescription != null && item.linkDescription.length() != 0) {
                holder.linkDescription.setText(item.linkDescription);
                holder.linkDescription.setVisibility(View.VISIBLE);
            } else
                holder.linkDescription.setVisibility(View.GONE);

        } else
            holder.linkContainer.setVisibility(View.GONE);

        // YouTube init
        if (item.youtubeImageUrl != null && item.youtubeImageUrl.length() != 0) {
            // The thumbnail is loaded through the Volley ImageLoader with img_loading as
            // placeholder and error image. The thumbnail and the play overlay both call
            // openYoutube with the item's youtubeId.
            holder.youTubeContainer.setVisibility(View.VISIBLE);

            imageLoader.get(item.youtubeImageUrl, ImageLoader
                    .getImageListener(holder.youTubeImg, R.drawable.img_loading, R.drawable.img_loading));

            holder.youTubeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openYoutube(item.youtubeId);
                }
            });
            holder.youTubePlayImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openYoutube(item.youtubeId);
                }
            });

        } else
            holder.youTubeContainer.setVisibility(View.GONE);


        // Compact mode only. The like count is hidden here, and the later like-count block changes
        // visibility only in detail mode, so it stays hidden.
        if (!showDetails) {
            holder.cardFooter.setVisibility(View.GONE);
            holder.likesLabel.setVisibility(View.GONE);
            holder.sharesLabel.setVisibility(View.GONE);
            holder.itemLikesCount.setVisibility(View.GONE);

            if (item.commentsCount == 0)
                holder.commentsLabel.setVisibility(View.GONE);
            else {
                holder.commentsLabel.setVisibility(View.VISIBLE);
                // Chooses singular or plural: a commentsCount of 1 uses answer_label, 3 uses
                // answers_label, and 0 hides the label entirely.
                if (item.commentsCount == 1)
                    holder.commentsLabel.setText(R.string.answer_label);
                else
                    holder.commentsLabel.setText(R.string.answers_label);
            }
        }

        // RePost
        if (item.rePostId != 0 && item.rePostRemoved == 0) {
            // RePost container
            holder.rePostContainer.setVisibility(View.VISIBLE);
            // Reached only when rePostId is non-zero and rePostRemoved is 0.
            holder.repostTimeAgo.setText(item.rePostTimeAgo);
            holder.repostTimeAgo.setVisibility(View.VISIBLE);

            // Name
            holder.repostAuthor.setText(item.rePostAuthorName);

            // Username
            holder.repostUsername.setText("@" + item.rePostUsername);

            // Is Verified Icon
            if (item.rePostVerified == 1)
                holder.repostVerifyBadge.setVisibility(View.VISIBLE);
            else
                holder.repostVerifyBadge.setVisibility(View.GONE);

            // User profile photo
            if (item.getRePostAuthorPhotoUrl().length() != 0){
                // The photo view is visible in both branches. An empty URL shows the default
                // profile drawable instead of loading anything.
                holder.repostAuthorPhoto.setVisibility(View.VISIBLE);
                imageLoader.get(item.getRePostAuthorPhotoUrl(),
                        ImageLoader.getImageListener(holder.repostAuthorPhoto,R.drawable.profile_default_photo, R.drawable.profile_default_photo));
            }else {
                holder.repostAuthorPhoto.setVisibility(View.VISIBLE);
                holder.repostAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
            }

            // The photo, name and username each open the reposted item: the itemId extra is
            // rePostId, not this item's id.
            holder.repostAuthorPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent existingPostIntent = new Intent(activity, ViewQuestionItemActivity.class);
                    existingPostIntent.putExtra("itemId", item.rePostId);
                    activity.startActivity(existingPostIntent);
                }
            });
            holder.repostAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent existingPostIntent = new Intent(activity, ViewQuestionItemActivity.class);
                    existingPostIntent.putExtra("itemId", item.rePostId);
                    activity.startActivity(existingPostIntent);
                }
            });
            holder.repostUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent existingPostIntent = new Intent(activity, ViewQuestionItemActivity.class);
                    existingPostIntent.putExtra("itemId", item.rePostId);
                    activity.startActivity(existingPostIntent);
                }
            });

            // Status
            if (item.rePostPost != null && item.rePostPost.length() > 0) {
                // This first text is replaced at once by the linkified text below.
                holder.repostPost.setText(item.rePostPost.replaceAll("<br>", "\n"));
                holder.repostPost.setVisibility(View.VISIBLE);
                holder.repostPost.setMovementMethod(LinkMovementMethod.getInstance());
                // Html.fromHtml parses the markup and toString drops its formatting, leaving plain
                // text. linkifyHashtags turns it into spans whose clicks reach onHashtagClick
                // through this adapter. The LinkMovementMethod set above is what lets those spans
                // react to taps.
                holder.repostPost.setText(
                        linkifier.linkifyHashtags(Html.fromHtml(item.rePostPost).toString(), this, hashtagMode, "#5BCFF2"),
                        TextView.BufferType.SPANNABLE);
            } else {
                holder.repostPost.setVisibility(View.GONE);
            }

            // Image
            if (item.rePostImgUrl != null && item.rePostImgUrl.length() > 0) {
                // The repost image gets img_loading as placeholder and error image; tapping it
                // opens the full image by URL.
                imageLoader.get(item.rePostImgUrl, ImageLoader.getImageListener(holder.repostImg,
                        R.drawable.img_loading, R.drawable.img_loading));
                holder.repostImg.setVisibility(View.VISIBLE);
                holder.repostImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent openImage = new Intent(activity, PhotoViewActivity.class);
                        openImage.putExtra("imgUrl", item.rePostImgUrl);
                        activity.startActivity(openImage);
                    }
                });
            } else {
                holder.repostImg.setVisibility(View.GONE);
            }

        } else {
            // Covers rePostId 0 or a non-zero rePostRemoved. The repost views keep their earlier
            // contents, but the hidden container keeps them off screen.
            holder.rePostContainer.setVisibility(View.GONE);
        }

        // Locations
        if ((item.getCity() != null && item.getCity().length() > 0)
                || (item.getCountry() != null && item.getCountry().length() > 0)) {

            // City and country are shown independently. A city with an empty country shows only
            // the city, and the container is hidden only when both are empty.
            if (item.getCity() != null && item.getCity().length() > 0) {
                holder.itemCity.setText(item.getCity());
                holder.itemCity.setVisibility(View.VISIBLE);
            } else {
                holder.itemCity.setVisibility(View.GONE);
            }
            if (item.getCountry() != null && item.getCountry().length() > 0) {
                holder.itemCountry.setText(item.getCountry());
                holder.itemCountry.setVisibility(View.VISIBLE);
            } else {
                holder.itemCountry.setVisibility(View.GONE);
            }
            holder.locationContainer.setVisibility(View.VISIBLE);
        } else {
            holder.locationContainer.setVisibility(View.GONE);
        }

        holder.itemAuthor.setText(item.authorName);

        // The tag line is shown only in detail mode.
        if (showDetails) {
            holder.itemTag.setVisibility(View.VISIBLE);
            holder.itemTag.setText(item.tag);
        } else {
            holder.itemTag.setVisibility(View.GONE);
        }

        // A verified value of exactly 1 shows the badge.
        if (item.verified == 1)
            holder.verifyBadge.setVisibility(View.VISIBLE);
        else
            holder.verifyBadge.setVisibility(View.GONE);

        // Null or empty URLs fall back to the default profile drawable; the photo view is made
        // visible in both branches.
        if (item.getAuthorPhotoUrl() != null && item.getAuthorPhotoUrl().length() != 0){
            holder.itemAuthorPhoto.setVisibility(View.VISIBLE);
            imageLoader.get(item.getAuthorPhotoUrl(),
                    ImageLoader.getImageListener(holder.itemAuthorPhoto,R.drawable.profile_default_photo, R.drawable.profile_default_photo));
        }
        else {
            holder.itemAuthorPhoto.setVisibility(View.VISIBLE);
            holder.itemAuthorPhoto.setImageResource(R.drawable.profile_default_photo);
        }

        holder.itemAction.setVisibility(View.VISIBLE);
        // The position is read from the tapped view's tag at click time, not captured here.
        holder.itemAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                itemActionListener.onActionIconClick(position);
            }
        });

        // New listener objects are bound to this item on every bind. The button, the icon and the
        // label all send the same like request for the item.
        holder.likeButton.setOnClickListener(new LikeButtonListener(this, item));
        holder.likeIcon.setOnClickListener(new LikeIconListener(this, item));
        holder.likeLabel.setOnClickListener(new LikeLabelListener(this, item));

        // When myLike is null the icon shows not liked.
        if (item.myLike != null) {
            if (item.myLike)
                holder.likeIcon.setImageResource(R.drawable.perk_active1);
            else
                holder.likeIcon.setImageResource(R.drawable.perk);
        }
        else
            holder.likeIcon.setImageResource(R.drawable.perk);

        // The comment button, comment icon, comments count and comment label each open this item's
        // own screen with its id.
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = new Intent(activity, ViewQuestionItemActivity.class);
                openPost.putExtra("itemId", item.id);
                activity.startActivity(openPost);
            }
        });
        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = new Intent(activity, ViewQuestionItemActivity.class);
                openPost.putExtra("itemId", item.id);
                activity.startActivity(openPost);
            }
        });
        holder.itemCommentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = new Intent(activity, ViewQuestionItemActivity.class);
                openPost.putExtra("itemId", item.id);
                activity.startActivity(openPost);
            }
        });
        holder.commentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = new Intent(activity, ViewQuestionItemActivity.class);
                openPost.putExtra("itemId", item.id);
                activity.startActivity(openPost);
            }
        });
        // The button, icon and label each share the whole item through a ShareHelper built from
        // the tapped view's context.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper postShareHelper = new ShareHelper(view.getContext());
                postShareHelper.share(item);
            }
        });
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper postShareHelper = new ShareHelper(view.getContext());
                postShareHelper.share(item);
            }
        });
        holder.shareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper postShareHelper = new ShareHelper(view.getContext());
                postShareHelper.share(item);
            }
        });

        if (item.shared != null)
            if (item.shared)
                holder.shareIcon.setImageResource(R.drawable.ic_menu_share);
            else
                holder.shareIcon.setImageResource(R.drawable.ic_menu_share);

        // Text is set in both branches, but a zero count is hidden.
        if (item.sharesCount > 0) {
            holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
            holder.itemSharesCount.setVisibility(View.VISIBLE);
        } else {
            holder.itemSharesCount.setText(Integer.toString(item.sharesCount));
            holder.itemSharesCount.setVisibility(View.GONE);
        }
        // Visibility is changed here only in detail mode. Compact mode already hid the count, so a
        // count of 5 there is set as text but stays hidden.
        if (item.likesCount > 0) {
            holder.itemLikesCount.setText(Integer.toString(item.likesCount));
            if (showDetails)
                holder.itemLikesCount.setVisibility(View.VISIBLE);
        } else {
            holder.itemLikesCount.setText(Integer.toString(item.likesCount));
            if (showDetails)
                holder.itemLikesCount.setVisibility(View.GONE);
        }

        // A zero comment count hides the number; any positive count shows it.
        if (item.commentsCount > 0) {
            holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
            holder.itemCommentsCount.setVisibility(View.VISIBLE);
        } else {
            holder.itemCommentsCount.setText(Integer.toString(item.commentsCount));
            holder.itemCommentsCount.setVisibility(View.GONE);
        }

        // Opens the likers list with this item's id and the question likes URL.
        holder.itemLikesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = new Intent(activity, LikersActivity.class);
                openPost.putExtra("itemId", item.id);
                openPost.putExtra("likesUrl", questionItemLikesUrl);
                activity.startActivity(openPost);
            }
        });

        // timeAgo is shown as given; no formatting happens here.
        holder.itemTimeAgo.setText(item.timeAgo);
        holder.itemTimeAgo.setVisibility(View.VISIBLE);

        // Any non-zero accessMode shows the followers label, and 0 shows the public label.
        holder.itemMode.setText(item.accessMode != 0 ? activity.getString(R.string.label_post_to_followers) : activity.getString(R.string.label_post_to_public));
        holder.itemMode.setVisibility(View.VISIBLE);

        // The same conversion as the repost text: the plain first text is replaced by
        // hashtag-linkified spannable text. An empty post hides the view.
        if (item.post != null && item.post.length() > 0) {
            holder.itemPost.setText(item.post.replaceAll("<br>", "\n"));
            holder.itemPost.setVisibility(View.VISIBLE);

            holder.itemPost.setMovementMethod(LinkMovementMethod.getInstance());
            holder.itemPost.setText(
                    linkifier.linkifyHashtags(Html.fromHtml(item.post).toString(), this, hashtagMode, "#5BCFF2"),
                    TextView.BufferType.SPANNABLE);

        } else {
            // status is empty, remove from view
            holder.itemPost.setVisibility(View.GONE);
        }

        if (item.imgUrl != null && item.imgUrl.length() > 0) {
            holder.itemImg.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Final locals let the Picasso callback reach this row's progress bar and image view.
            final ProgressBar progress = holder.progressBar;
            final ImageView image = holder.itemImg;
            // The progress bar stays visible until Picasso reports success or failure; on failure
            // the error drawable replaces the image.
            Picasso.with(activity).load(item.imgUrl)
                    .into(holder.itemImg, new Callback() {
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
            // Opens the full image by passing imgUrl to PhotoViewActivity.
            holder.itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openImage = new Intent(activity, PhotoViewActivity.class);
                    openImage.putExtra("imgUrl", item.imgUrl);
                    activity.startActivity(openImage);
                }
            });

        } else
            holder.itemImg.setVisibility(View.GONE);

        // Tapping the post text opens this item's screen with its id.
        holder.itemPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openPost = showDetails ? new Intent(
                        activity, ViewQuestionItemActivity.class) :
                        new Intent(activity,
                                ViewQuestionItemActivity.class
                        );
                openPost.putExtra("itemId", item.id);
                activity.startActivity(openPost);
            }
        });

        // The same row object is returned whether it was newly inflated or recycled.
        return convertView;
    }

}
