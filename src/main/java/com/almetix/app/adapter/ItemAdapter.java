/*
 * Shows a list of FeedItem posts in a RecyclerView, either as a feed or, when profileMode is set,
 * as a question-style list with a first answer and answer counts. getItemCount, getItemViewType
 * and onBindViewHolder each read the app's pinned-post setting, and they must agree. In feed mode
 * with the setting on, adapter position 0 uses the pinned highlight layout and every later row is
 * shifted by one against the list. onBindViewHolder fills each recycled holder and wires its taps.
 * Taps start other activities, send a like request through the app's Volley queue, or pass
 * popup-menu choices to menuListener. Hashtag taps in post text come back to the adapter through
 * onHashtagClick.
 */
package com.almetix.app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.Alerts;
import com.almetix.app.HashtagsActivity;
import com.almetix.app.PhotoViewActivity;
import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.almetix.app.ViewItemActivity;
import com.almetix.app.ViewQuestionItemActivity;
import com.almetix.app.WebViewActivity;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.util.ExternalAppOpener;
import com.almetix.app.util.HashtagLinker;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.SpanClickListener;
import com.almetix.app.view.ResizableImageView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SpanClickListener so the adapter itself can be handed to HashtagLinker as the
 * receiver of hashtag taps in post text.
 */
public final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ApiUrls, SpanClickListener {

    /**
     * The constructor replaces this empty list with the caller's list reference, so changes the
     * caller makes to that list appear after a notify call.
     */
    List<FeedItem> items = new ArrayList<>();
    /**
     * Shared Volley image loader from the App singleton. It loads author, commenter and
     * link-preview images, while Picasso loads the post and highlight images.
     */
    ImageLoader imageLoader = App.getInstance().getImageLoader();
    /**
     * Used to start every activity, build popup menus and load images. The adapter keeps it for as
     * long as the adapter lives.
     */
    Context context;
    /**
     * True selects the profile/question layout: no pinned row, anonymous authors, bold post text,
     * a first answer and answer counts, and no like, share, time or tag. False selects the feed
     * layout.
     */
    boolean profileMode;
    /**
     * Receives popup-menu choices. It must be assigned before a user picks a menu entry, because
     * the menu handler calls it directly.
     */
    public ItemActionListener menuListener;
    /**
     * Flags handed to HashtagLinker each time a post is linkified.
     */
    private static int spanFlags;
    private int maxLines = Integer.MAX_VALUE;
    /**
     * Builds the hashtag spans for post text. One instance is reused for every bind.
     */
    private HashtagLinker linkifier;

    /**
     * Holders read profileMode when they are created, so the mode given here takes effect from the
     * first holder on.
     */
    public ItemAdapter(Context context, final List<FeedItem> items, boolean profileMode) {
        this.context = context;
        this.items = items;
        this.profileMode = profileMode;

        // If the field initializer got null from App, the constructor asks again before the loader
        // is first used.
        if (imageLoader == null) {
            imageLoader = App.getInstance().getImageLoader();
        }

        linkifier = new HashtagLinker();
    }

    /**
     * In feed mode with the pinned setting on, the pinned row comes on top of the items.
     */
    @Override
    public int getItemCount() {
        // For example, 5 items give 6 rows. An empty list gets no pinned row, so the list shows
        // nothing and no bind reads items.get(0).
        if (!profileMode && App.getInstance().getPinnedPostSetting() == 1 && items.size() > 0) {
            return items.size() + 1;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the adapter position as the id, so an id names a row slot, not a post. Ids move
        // whenever rows shift, for example when the pinned setting changes.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, where 0 builds the pinned highlight row and 1
        // builds a post row. That method produces no other value.
        switch (viewType) {
            case 0:
                View pinnedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pinned_post_layout, parent, false);
                return new PinnedViewHolder(pinnedView);

            case 1:
                View normalItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_row, parent, false);
                return new ItemViewHolder(normalItemView);

        }
        return null;
    }

    /**
     * Works out the list index first, then fills either the pinned row or a post row. The post
     * branch sets visibility per item because holders are reused across items.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Read again on every bind rather than cached. It must match what getItemCount and
        // getItemViewType read in the same pass, or rows and list indices drift apart.
        boolean pinnedPostSetting = (App.getInstance().getPinnedPostSetting() == 1) ? true : false;

        // Maps the adapter position to a list index. With a pinned row, adapter 0 shows list 0 as
        // the pinned highlight, and adapter 1 also shows list 0. Adapter n then shows list n-1;
        // getItemCount counts the extra row, so the last list item is reached.
        int pos = position;
        if (!profileMode && pinnedPostSetting) {
            pos--;

            if (pos == -1) {
                pos = 0;
            }
        }
        final int itemPosition = pos;
        // For example, with the pinned row on and 4 items, adapter positions 0 to 4 read list
        // indices 0, 0, 1, 2, 3.
        final FeedItem item = items.get(pos);
        // The holder's view type picks the branch, not pos. So the pinned row draws item 0's
        // highlight fields, while the next row draws item 0 as a normal post.
        if (holder.getItemViewType() == 0) {
            PinnedViewHolder pinnedViewHolder = (PinnedViewHolder) holder;
            pinnedViewHolder.highlightText.setText(item.highlightText);

            // An empty highlight hides the text view; a non-empty one shows it again.
            if (item.highlightText.length() > 0 && !item.highlightText.equals("")) {
                pinnedViewHolder.highlightText.setText(item.highlightText);
                pinnedViewHolder.highlightText.setVisibility(View.VISIBLE);
            } else {
                pinnedViewHolder.highlightText.setVisibility(View.GONE);
            }

            // placeholder image, fit and center crop
            Picasso.with(context).load(item.highlightImageUrl).placeholder(R.drawable.placeholder).fit().centerCrop().into(pinnedViewHolder.highlightImage);
            // A non-empty highlightUrl opens WebViewActivity with the URL and highlightText as
            // title extras. An empty one hands off to ExternalAppOpener with the app's resources,
            // package manager and context.
            pinnedViewHolder.highlightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = item.highlightUrl;
                    String title = item.highlightText;

                    if (url.length() > 0 && !url.equals("")) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        context.startActivity(intent);
                    } else {
                        ExternalAppOpener.open(context.getResources(), context.getPackageManager(), context);
                    }
                }
            });
        } else {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Holders are recycled, so the link box, play icon and spinner start hidden on every
            // bind. The branches below show only what this item needs; without the reset, a reused
            // holder would keep them visible from an earlier item.
            itemViewHolder.linkContainer.setVisibility(View.GONE);
            itemViewHolder.playVideoIcon.setVisibility(View.GONE);
            itemViewHolder.imageProgress.setVisibility(View.GONE);

            // Profile mode with accessMode 1 hides the author's photo and verify badge and shows
            // the anonymous label, which opens no profile.
            if (profileMode) {
                if (item.accessMode == 1) {
                    itemViewHolder.authorPhoto.setVisibility(View.GONE);
                    itemViewHolder.authorName.setText(R.string.anonymous_text);
                    itemViewHolder.authorName.setOnClickListener(null);
                    itemViewHolder.authorVerifyIcon.setVisibility(View.GONE);
                } else {
                    if (item.verified == 1) {
                        itemViewHolder.authorVerifyIcon.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.authorVerifyIcon.setVisibility(View.GONE);
                    }

                    itemViewHolder.authorPhoto.setVisibility(View.VISIBLE);
                    if (item.getAuthorPhotoUrl().length() != 0) {
                        // Volley's image listener shows the default profile drawable while loading
                        // and again on error. An empty URL skips the request and sets that
                        // drawable directly.
                        imageLoader.get(item.getAuthorPhotoUrl(), ImageLoader.getImageListener(itemViewHolder.authorPhoto,
                                R.drawable.profile_default_photo, R.drawable.profile_default_photo));
                    } else {
                        itemViewHolder.authorPhoto.setImageResource(R.drawable.profile_default_photo);
                    }

                    // Tapping the photo opens ProfileActivity with authorId only for posts whose
                    // groupId is 0. For any other groupId the tap does nothing.
                    itemViewHolder.authorPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.groupId == 0) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("profileId", item.authorId);
                                context.startActivity(intent);
                            }
                        }
                    });
                    itemViewHolder.authorName.setText(item.authorName);

                    // This check is always true here, because the enclosing else already excludes
                    // accessMode 1.
                    if (item.accessMode != 1) {
                        itemViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (item.groupId == 0) {
                                    Intent intent = new Intent(context, ProfileActivity.class);
                                    intent.putExtra("profileId", item.authorId);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }
                }
            } else {

                // Feed mode has no anonymous case. Name, photo and verify badge are filled from
                // the item, and both the photo and the name open the author's profile under the
                // same groupId rule.
                itemViewHolder.authorPhoto.setVisibility(View.VISIBLE);
                if (item.verified == 1) {
                    itemViewHolder.authorVerifyIcon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.authorVerifyIcon.setVisibility(View.GONE);
                }
                if (item.getAuthorPhotoUrl().length() != 0) {
                    imageLoader.get(item.getAuthorPhotoUrl(), ImageLoader.getImageListener(itemViewHolder.authorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
                } else {
                    itemViewHolder.authorPhoto.setImageResource(R.drawable.profile_default_photo);
                }

                itemViewHolder.authorPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.groupId == 0) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("profileId", item.authorId);
                            context.startActivity(intent);
                        }
                    }
                });
                itemViewHolder.authorName.setText(item.authorName);
                itemViewHolder.authorName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.groupId == 0) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            intent.putExtra("profileId", item.authorId);
                            context.startActivity(intent);
                        }
                    }
                });
            }

            // Username and online icon are hidden in every post row, whatever the mode.
            itemViewHolder.authorUsername.setVisibility(View.GONE);
            itemViewHolder.authorOnlineIcon.setVisibility(View.GONE);

            // Media uses one source, checked in this order: imgUrl, then contentImageUrl when
            // contentText is set, then youtubeImageUrl when videoUrl is set. Only the last two
            // show the play icon, and it appears only once the load ends, whether it succeeded or
            // failed.
            if (item.imgUrl.length() != 0) {
                itemViewHolder.itemImage.setVisibility(View.VISIBLE);
                itemViewHolder.imageProgress.setVisibility(View.VISIBLE);
                // Final locals let the anonymous callback reach the spinner and the image view
                // when Picasso reports the result later.
                final ProgressBar bar = itemViewHolder.imageProgress;
                final ResizableImageView itemImg = itemViewHolder.itemImage;
                // On success the loader calls onSuccess() and on error onError(). Both hide the
                // spinner, and the error path shows the placeholder.
                Picasso.with(context).load(item.imgUrl).into(itemViewHolder.itemImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        bar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        bar.setVisibility(View.GONE);
                        itemImg.setImageResource(R.drawable.placeholder);
                    }
                });
            } else if (item.contentText != null && item.contentText.length() != 0) {
                itemViewHolder.itemImage.setVisibility(View.VISIBLE);
                itemViewHolder.imageProgress.setVisibility(View.VISIBLE);
                final ResizableImageView itemImg = itemViewHolder.itemImage;
                final ProgressBar bar = itemViewHolder.imageProgress;
                final ImageView playIcon = itemViewHolder.playVideoIcon;
                // For content posts the thumbnail comes from contentImageUrl, although contentText
                // is what chose this branch.
                Picasso.with(context).load(item.contentImageUrl).into(itemViewHolder.itemImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        bar.setVisibility(View.GONE);
                        playIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        bar.setVisibility(View.GONE);
                        playIcon.setVisibility(View.VISIBLE);
                        itemImg.setImageResource(R.drawable.placeholder);
                    }
                });
            } else if (item.videoUrl != null && item.videoUrl.length() != 0) {
                itemViewHolder.itemImage.setVisibility(View.VISIBLE);
                itemViewHolder.imageProgress.setVisibility(View.VISIBLE);
                final ProgressBar bar = itemViewHolder.imageProgress;
                final ImageView playIcon = itemViewHolder.playVideoIcon;
                Picasso.with(context).load(item.youtubeImageUrl).into(itemViewHolder.itemImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        bar.setVisibility(View.GONE);
                        playIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        bar.setVisibility(View.GONE);
                        playIcon.setVisibility(View.VISIBLE);
                        itemViewHolder.itemImage.setImageResource(R.drawable.placeholder);
                    }
                });
            } else {
                itemViewHolder.itemImage.setVisibility(View.GONE);
            }

            // The tap checks in a different order from the display, with contentText first. A post
            // with both an image and contentText shows the image but opens ViewItemActivity, and a
            // post with neither opens YouTube with youtubeId.
            itemViewHolder.itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.contentText != null && item.contentText.length() != 0) {
                        openItem(item);
                    } else if (item.imgUrl != null && item.imgUrl.length() > 0) {
                        Intent i = new Intent(context, PhotoViewActivity.class);
                        i.putExtra("imgUrl", item.imgUrl);
                        context.startActivity(i);
                    } else {
                        openYoutube(item.youtubeId);
                    }
                }
            });

            itemViewHolder.playVideoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon is only shown in the content and video branches. Empty contentText
                    // means a video, so the tap goes to YouTube; otherwise it opens the item
                    // screen.
                    if (item.contentText.length() == 0) {
                        openYoutube(item.youtubeId);
                    } else {
                        openItem(item);
                    }
                }
            });

            if (item.post.length() != 0) {

                // Turns "<br>" into newlines for the plain text shown until the linkified text
                // below replaces it.
                final String s = item.post.replaceAll("<br>", "\n");
                // Profile mode draws the post text in bold.
                if(profileMode) {
                    itemViewHolder.postText.setTypeface(null, Typeface.BOLD);
                }

                itemViewHolder.postText.setVisibility(View.VISIBLE);
                itemViewHolder.postText.setText(s);

                if (!profileMode) {
                    // post() queues the check until after layout, when getLineCount and getLayout
                    // have values for the current text; called at once, the layout may not exist
                    // yet. By the time the runnable runs, the view holds the linkified text set
                    // below, so the cut keeps its spans.
                    itemViewHolder.postText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Texts longer than 3 lines are cut at the visible end of line 3
                            // (index 2). The cut leaves room for the 2 trailing spaces and 15
                            // characters, then "... Read more" is added in blue. For example, if
                            // line 3 ends at 120, the shown linkified text keeps [0..103], with its
                            // hashtag links, and then the suffix.
                            // Math.max stops a negative index on short lines.
                            if (itemViewHolder.postText.getLineCount() > 3) {
                                int lineEndIndex = itemViewHolder.postText.getLayout().getLineVisibleEnd(2);
                                itemViewHolder.postText.setMaxLines(3);

                                CharSequence text = TextUtils.concat(itemViewHolder.postText.getText().subSequence(0, Math.max(0, lineEndIndex - "  ".length() - 15)), "... Read more" + "  ");
                                SpannableString ss = new SpannableString(text);
                                ss.setSpan(new ForegroundColorSpan(Color.BLUE), text.length() - "... Read more".length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                itemViewHolder.postText.setText(ss, TextView.BufferType.SPANNABLE);

                                // Replaces the click listener set further down with the same
                                // action. profileMode is false in this branch, so a tap opens
                                // ViewItemActivity.
                                itemViewHolder.postText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!profileMode) {
                                            openItem(item);
                                        } else {
                                            Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                                            intent.putExtra("itemId", item.id);
                                            intent.putExtra("accessMode", item.accessMode);
                                            context.startActivity(intent);
                                        }
                                    }
                                });
                            } else {
                                itemViewHolder.postText.setMaxLines(Integer.MAX_VALUE);
                            }
                        }
                    });
                } else {
                    itemViewHolder.postText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (itemViewHolder.postText.getLineCount() > 3) {
                                int lineEndIndex = itemViewHolder.postText.getLayout().getLineVisibleEnd(2);
                                itemViewHolder.postText.setMaxLines(3);

                                // There is no Math.max here, so a visible end below 5 makes
                                // subSequence throw. The catch prints the trace, and the text
                                // stays uncut under the 3-line limit already set, with the earlier
                                // click listener still in place.
                                try {
                                    CharSequence text = TextUtils.concat(itemViewHolder.postText.getText().subSequence(0, lineEndIndex - "  ".length() - ("...").length()), "..." + "  ");
                                    itemViewHolder.postText.setText(text);
                                    itemViewHolder.postText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // profileMode is true in this branch, so a tap opens
                                            // ViewQuestionItemActivity with itemId and accessMode.
                                            if (!profileMode) {
                                                openItem(item);
                                            } else {
                                                Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                                                intent.putExtra("itemId", item.id);
                                                intent.putExtra("accessMode", item.accessMode);
                                                context.startActivity(intent);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                itemViewHolder.postText.setMaxLines(Integer.MAX_VALUE);
                            }
                        }
                    });
                }
                // Sets the text shown until the posted truncation runs: the raw postText rendered
                // from HTML, with hashtags made tappable spans in the given color. A tap on a
                // hashtag comes back through onHashtagClick(CharSequence).
                // FROM_HTML_MODE_LEGACY exists only from API 24. Older versions use the
                // one-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    itemViewHolder.postText.setText(linkifier.linkifyHashtags(Html.fromHtml(item.post, Html.FROM_HTML_MODE_LEGACY).toString(), ItemAdapter.this, spanFlags, "#5BCFF2"), TextView.BufferType.SPANNABLE);
                } else {
                    itemViewHolder.postText.setText(linkifier.linkifyHashtags(Html.fromHtml(item.post).toString(), ItemAdapter.this, spanFlags, "#5BCFF2"), TextView.BufferType.SPANNABLE);

                }
                // Lets a tap on a hashtag span reach it.
                itemViewHolder.postText.setMovementMethod(LinkMovementMethod.getInstance());

                // Bound at once, so a tap works before the posted truncation runs. Feed rows open
                // ViewItemActivity with only itemId; profile rows open ViewQuestionItemActivity
                // with itemId and accessMode.
                itemViewHolder.postText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!profileMode) {
                            openItem(item);
                        } else {
                            Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                            intent.putExtra("itemId", item.id);
                            intent.putExtra("accessMode", item.accessMode);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                // An empty post hides the text view. It is shown again when a later item bound to
                // this holder has text.
                itemViewHolder.postText.setVisibility(View.GONE);
            }

            if (profileMode) {

                // The first answer is cut like feed posts, but from the plain string s rather than
                // the view's text, so the result carries no hashtag spans. The layout was built
                // from s just before, so its indices fit s. A line-3 end of 60 keeps s characters
                // 0 to 42, then the blue "... Read more".
                if (item.firstCommentText.length() != 0) {
                    final String s = item.firstCommentText.replaceAll("<br>", "\n");
                    itemViewHolder.firstCommentText.setText(s);

                    itemViewHolder.firstCommentText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (itemViewHolder.firstCommentText.getLineCount() > 3) {
                                int lineEndIndex = itemViewHolder.firstCommentText.getLayout().getLineVisibleEnd(2);
                                itemViewHolder.firstCommentText.setMaxLines(3);

                                String text = s.substring(0, Math.max(0, lineEndIndex - "  ".length() - 15)) + "... Read more" + "  ";
                                SpannableString ss = new SpannableString(text);
                                ss.setSpan(new ForegroundColorSpan(Color.BLUE), text.length() - "... Read more".length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                itemViewHolder.firstCommentText.setText(ss, TextView.BufferType.SPANNABLE);
                            } else {
                                itemViewHolder.firstCommentText.setMaxLines(Integer.MAX_VALUE);
                            }
                        }
                    });
                }

                // A non-empty name fills the commenter label. Tapping it opens commentAuthorId's
                // profile under the same groupId 0 rule as the post author.
                if (item.commentAuthorName.length() > 0 && item.commentAuthorName != "") {
                    itemViewHolder.commentAuthorName.setText(item.commentAuthorName);
                    itemViewHolder.commentAuthorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.groupId == 0) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("profileId", item.commentAuthorId);
                                context.startActivity(intent);
                            }
                        }
                    });
                }

                if (item.commentTimeAgo.length() > 0 && item.commentTimeAgo != "") {
                    itemViewHolder.commentTimeAgo.setText(item.commentTimeAgo);
                }

                // The commenter's badge follows commentAuthorVerified on every profile bind. The
                // constructor starts it hidden.
                if (item.commentAuthorVerified == 1) {
                    itemViewHolder.commentAuthorVerifyIcon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.commentAuthorVerifyIcon.setVisibility(View.GONE);
                }

                // The commenter photo loads through Volley, with the default profile drawable as
                // placeholder and error image. Tapping it opens the commenter's profile when
                // groupId is 0.
                if (item.commentAuthorPhoto.length() > 0 && item.commentAuthorPhoto != "") {
                    imageLoader.get(item.commentAuthorPhoto, ImageLoader.getImageListener(itemViewHolder.commentAuthorPhoto, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
                    itemViewHolder.commentAuthorPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.groupId == 0) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("profileId", item.commentAuthorId);
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }

            // Set in both modes: tapping the first answer opens the question screen with itemId
            // and accessMode. In feed mode the first-answer layout stays hidden, as the
            // constructor left it.
            itemViewHolder.firstCommentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                    intent.putExtra("itemId", item.id);
                    intent.putExtra("accessMode", item.accessMode);
                    context.startActivity(intent);
                }
            });

            if (profileMode) {
                itemViewHolder.timeAgo.setVisibility(View.GONE);
                // Profile mode sets the author photo to 80 by 80. LayoutParams sizes are in
                // pixels, not dp, so the size on screen depends on the display's density.
                ViewGroup.LayoutParams profileParams = itemViewHolder.authorPhoto.getLayoutParams();

                profileParams.width = 80;
                profileParams.height = 80;

                itemViewHolder.authorPhoto.setLayoutParams(profileParams);
            } else {
                itemViewHolder.timeAgo.setVisibility(View.VISIBLE);
                itemViewHolder.timeAgo.setText(item.timeAgo);
            }

            // Feed rows show the item's tag, and profile rows hide it.
            if (profileMode) {
                itemViewHolder.postTag.setVisibility(View.GONE);
            } else {
                itemViewHolder.postTag.setVisibility(View.VISIBLE);
                itemViewHolder.postTag.setText(item.tag);
                itemViewHolder.postTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }

            itemViewHolder.menuButton.setVisibility(View.VISIBLE);
            // Each tap builds a new PopupMenu anchored at the button, so the menu resource is
            // chosen from the signed-in account at tap time.
            itemViewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(context, view);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Forwards the post, the chosen menu id and itemPosition. itemPosition
                            // is the list index, not the adapter position: with the pinned row on,
                            // adapter row 3 reports index 2.
                            menuListener.onItemAction(item, menuItem.getItemId(), itemPosition);
                            return true;
                        }
                    });

                    // Posts whose authorId equals the signed-in accountId get the owner menu.
                    // Other posts get the general menu with the repost entry hidden.
                    if (item.authorId == App.getInstance().accountId) {
                        popupMenu.inflate(R.menu.menu_my_item_popup);
                    } else {
                        popupMenu.inflate(R.menu.menu_item_popup);
                        MenuItem repost = popupMenu.getMenu().findItem(R.id.action_repost);
                        repost.setVisible(false);
                    }
                    popupMenu.show();
                }
            });


            // For example, 1 gives "1 comment" and 7 gives "7 comments". At 0 the count view is
            // hidden.
            if (item.commentsCount > 0) {
                itemViewHolder.commentsCount.setVisibility(View.VISIBLE);

                itemViewHolder.commentsCount.setText(Integer.toString(item.commentsCount));
                itemViewHolder.commentsLabel.setText((item.commentsCount == 1) ? "comment" : "comments");
            } else {
                itemViewHolder.commentsCount.setVisibility(View.GONE);
            }

            if (item.likesCount > 0) {
                itemViewHolder.likesCount.setVisibility(View.VISIBLE);

                itemViewHolder.likesCount.setText(Integer.toString(item.likesCount));
                itemViewHolder.likesLabel.setText((item.likesCount == 1) ? "like" : "likes");
            } else {
                itemViewHolder.likesCount.setVisibility(View.GONE);
            }

            // The icon follows myLike, which the like tap below changes before the request
            // returns.
            if (item.myLike) {
                itemViewHolder.likeIcon.setImageResource(R.drawable.perk_active1);
            } else {
                itemViewHolder.likeIcon.setImageResource(R.drawable.perk);
            }

            // Signed-in users only, since accountId 0 means signed out. The like flips on screen
            // right away, then the server reply sets the final count and state. A network error
            // flips it back.
            itemViewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (App.getInstance().accountId != 0) {
                        if (item.myLike) {
                            item.myLike = false;
                            item.likesCount -= 1;
                        } else {
                            item.myLike = true;
                            item.likesCount += 1;
                        }

                        // Posts to likeItemsUrl, with getParams supplying the form fields. A reply
                        // with error false replaces the local count and state with the server's
                        // values. A reply with error true, or one missing a key, keeps the local
                        // guess, and finally redraws the list either way.
                        JsonObjectRequest req = new JsonObjectRequest(ApiUrls.likeItemsUrl, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonResponse) {

                                try {
                                    boolean isError = jsonResponse.getBoolean("error");
                                    if (!isError) {
                                        item.likesCount = jsonResponse.getInt("likesCount");
                                        item.myLike = jsonResponse.getBoolean("myLike");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    notifyDataSetChanged();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Undoes the local toggle by flipping myLike back and moving the
                                // count with it. For example, unliked with 4 likes, a tap gives
                                // liked with 5, and a network error returns it to unliked with 4.
                                item.myLike = !item.myLike;
                                item.likesCount += item.myLike ? 1 : -1;
                                notifyDataSetChanged();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                // Sends apiVersion, accountId, accessToken and itemId, with the
                                // two numbers converted to strings.
                                Map<String, String> params = new HashMap<String, String>();

                                params.put("apiVersion", App.getInstance().apiVersion);
                                params.put("accountId", Long.toString(App.getInstance().accountId));
                                params.put("accessToken", App.getInstance().accessToken);
                                params.put("itemId", Long.toString(item.id));

                                return params;
                            }
                        };

                        App.getInstance().addToRequestQueue(req);
                        // Redraws at once with the local guess. notifyDataSetChanged rebinds every
                        // row, so the whole list refreshes, not just this post.
                        notifyDataSetChanged();
                    } else {
                        Alerts.showLoginAlert(context, context.getString(R.string.login_alert_like));
                    }
                }
            });


            // Follows the same rule as the post text: feed rows open ViewItemActivity, and profile
            // rows open ViewQuestionItemActivity with accessMode.
            itemViewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!profileMode) {
                        openItem(item);
                    } else {
                        Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                        intent.putExtra("itemId", item.id);
                        intent.putExtra("accessMode", item.accessMode);
                        context.startActivity(intent);
                    }
                }
            });

            itemViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    items.get(itemPosition);
                    // Sharing is delegated to ShareHelper, built from the tapped view's context
                    // and given the whole item.
                    ShareHelper share = new ShareHelper(view.getContext());
                    share.share(item);
                }
            });

            // The preview card shows only when link URL, image, title and description are all
            // non-empty. Otherwise it stays hidden from the reset at the start of the post branch.
            if (item.linkUrl != null && item.linkUrl.length() > 0
                    && item.linkImageUrl != null && item.linkImageUrl.length() != 0
                    && item.linkTitle != null && item.linkTitle.length() != 0
                    && item.linkDescription != null && item.linkDescription.length() != 0) {
                itemViewHolder.linkContainer.setVisibility(View.VISIBLE);

                itemViewHolder.linkContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.linkUrl.startsWith("https://") && !item.linkUrl.startsWith("http://")) {
                            item.linkUrl = "http://" + item.linkUrl;
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.linkUrl));
                        context.startActivity(browserIntent);
                    }
                });

                if (item.linkImageUrl != null && item.linkImageUrl.length() != 0) {
                    // The preview image loads through Volley, with img_link as both placeholder
                    // and error image.
                    imageLoader.get(item.linkImageUrl, ImageLoader.getImageListener(itemViewHolder.linkImage, R.drawable.img_link, R.drawable.img_link));
                } else {
                    itemViewHolder.linkImage.setImageResource(R.drawable.img_link);
                }

                itemViewHolder.linkTitle.setText((item.linkTitle != null && item.linkTitle.length() != 0) ? item.linkTitle : "Link");
                itemViewHolder.linkDescription.setText((item.linkDescription != null && item.linkDescription.length() != 0) ? item.linkDescription : "Link");
            }

            // Profile mode shows the first-answer block only when the post has at least one
            // comment.
            if (profileMode) {
                if (item.commentsCount > 0) {
                    itemViewHolder.firstCommentLayout.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.firstCommentLayout.setVisibility(View.GONE);
                }
            }

            // One comment shows "1" with the singular label. More comments show the rest beside
            // the first answer, commentsCount minus 1: 3 comments give "2" with more_answers, and
            // 2 give "1" with more_answers_1. With none, the top container is shown and the counts
            // and labels are hidden.
            if (profileMode) {
                if (item.commentsCount > 0) {
                    itemViewHolder.answersTopContainer.setVisibility(View.GONE);
                    itemViewHolder.answersBottomContainer.setVisibility(View.VISIBLE);

                    itemViewHolder.answersCount.setVisibility(View.VISIBLE);
                    itemViewHolder.answersCount2.setVisibility(View.VISIBLE);

                    itemViewHolder.answersLabel.setVisibility(View.VISIBLE);
                    itemViewHolder.answersLabel2.setVisibility(View.VISIBLE);

                    if (item.commentsCount == 1) {

                        itemViewHolder.answersCount.setText(Integer.toString(item.commentsCount));
                        itemViewHolder.answersCount2.setText(Integer.toString(item.commentsCount));

                        itemViewHolder.answersLabel.setText(R.string.answer);
                        itemViewHolder.answersLabel2.setText(R.string.answer);

                    } else {
                        int itemCount = item.commentsCount - 1;

                        itemViewHolder.answersCount.setText(Integer.toString(itemCount));
                        itemViewHolder.answersCount2.setText(Integer.toString(itemCount));
                        int labelRes = (itemCount == 1) ? R.string.more_answers_1 : R.string.more_answers;
                        itemViewHolder.answersLabel.setText(labelRes);
                        itemViewHolder.answersLabel2.setText(labelRes);
                    }
                } else {
                    itemViewHolder.answersCount.setVisibility(View.GONE);

                    itemViewHolder.answersLabel.setVisibility(View.GONE);
                    itemViewHolder.answersLabel2.setVisibility(View.GONE);

                    itemViewHolder.answersBottomContainer.setVisibility(View.GONE);
                    itemViewHolder.answersTopContainer.setVisibility(View.VISIBLE);
                }

                // Answering requires a signed-in account, meaning accountId is not 0. Signed-out
                // users get a login alert with the answer-question message.
                itemViewHolder.answerNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (App.getInstance().accountId != 0) {
                            Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                            intent.putExtra("itemId", item.id);
                            intent.putExtra("accessMode", item.accessMode);
                            context.startActivity(intent);
                        } else {
                            Alerts.showLoginAlert(context, context.getString(R.string.login_alert_answer_question));
                        }
                    }
                });

                // Both labels and the first count open the question screen with the same extras as
                // the answer button, but without the sign-in check.
                itemViewHolder.answersLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                        intent.putExtra("itemId", item.id);
                        intent.putExtra("accessMode", item.accessMode);
                        context.startActivity(intent);
                    }
                });

                itemViewHolder.answersLabel2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                        intent.putExtra("itemId", item.id);
                        intent.putExtra("accessMode", item.accessMode);
                        context.startActivity(intent);
                    }
                });

                itemViewHolder.answersCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewQuestionItemActivity.class);
                        intent.putExtra("itemId", item.id);
                        intent.putExtra("accessMode", item.accessMode);
                        context.startActivity(intent);
                    }
                });
            }


            // The location row shows when either city or country is non-empty. Inside it each one
            // shows only when it has a value, so a country with no city hides just the city view.
            if (item.getCity() != null && item.getCity().length() > 0 || item.getCountry() != null && item.getCountry().length() > 0) {

                if (item.getCity() != null && item.getCity().length() > 0) {
                    itemViewHolder.city.setText(item.getCity());
                    itemViewHolder.city.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.city.setVisibility(View.GONE);
                }

                if (item.getCountry() != null && item.getCountry().length() > 0) {
                    itemViewHolder.country.setText(item.getCountry());
                    itemViewHolder.country.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.country.setVisibility(View.GONE);
                }

                itemViewHolder.locationContainer.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.locationContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the full item screen by id alone. accessMode is not passed, unlike the question-screen
     * taps.
     */
    public void openItem(FeedItem item) {
        Intent i = new Intent(context, ViewItemActivity.class);
        i.putExtra("itemId", item.id);
        context.startActivity(i);
    }


    /**
     * Called by the hashtag spans built in onBindViewHolder. It passes the tapped tag to
     * HashtagsActivity as a CharSequence extra under "hashtag".
     */
    @Override
    public void onHashtagClick(CharSequence hashtag) {
        Intent intent = new Intent(context, HashtagsActivity.class);
        intent.putExtra("hashtag", hashtag);
        context.startActivity(intent);
    }

    public void openYoutube(String id) {
        // First tries the vnd.youtube scheme so an installed app can handle it. When no activity
        // takes that scheme, startActivity throws ActivityNotFoundException, and the same id opens
        // as a web watch page through ACTION_VIEW.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
            context.startActivity(intent);
        }
    }

    /**
     * Only feed mode with the pinned setting on gives type 0, and only at position 0; all other
     * rows are type 1. For example, in the feed with the setting on, positions 0, 1 and 2 give 0,
     * 1 and 1.
     */
    @Override
    public int getItemViewType(int position) {
        boolean pinned = (App.getInstance().getPinnedPostSetting() == 1) ? true : false;

        if (position == 0) {
            if(profileMode) {
                return 1;
            } else if (pinned) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * Holder for post rows. As an inner class it reads the adapter's profileMode when built, so
     * the visibility set here fits the mode at creation time, and onBindViewHolder adjusts the
     * rest per item.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public EmojiconTextView postText;
        public EmojiconTextView firstCommentText;
        public CircleImageView authorPhoto, authorVerifyIcon, commentAuthorVerifyIcon;
        public TextView authorName, authorUsername, timeAgo, likesCount, likesLabel, commentsCount, sharesCount, commentsLabel, linkTitle, linkDescription, commentAuthorName, commentTimeAgo;
        public TextView city, country, postTag;
        public ResizableImageView itemImage;
        public ImageView playVideoIcon, menuButton, likeIcon, commentIcon, shareIcon, linkImage, authorOnlineIcon;
        public ProgressBar imageProgress;
        public MaterialRippleLayout likeButton, commentButton, shareButton;
        public LinearLayout linkContainer, locationContainer, firstCommentHeader;

        public LinearLayout firstCommentLayout;
        public CircleImageView commentAuthorPhoto;

        public Button answerNowButton;
        public TextView answersCount, answersLabel, answersCount2, answersLabel2;

        public LinearLayout answersTopContainer, cardFooterContainer, answersBottomContainer, commentsTopContainer;

        public ItemViewHolder(View v) {
            super(v);

            authorPhoto = (CircleImageView) v.findViewById(R.id.itemAuthorPhoto);
            authorVerifyIcon = (CircleImageView) v.findViewById(R.id.itemAuthorVerifyIcon);

            commentAuthorVerifyIcon = (CircleImageView) v.findViewById(R.id.commentAuthorVerifyIcon);
            commentAuthorVerifyIcon.setVisibility(View.GONE);
            // Profile mode starts the author photo hidden. onBindViewHolder shows it again for
            // posts that are not anonymous.
            if(profileMode) { authorPhoto.setVisibility(View.GONE); }

            authorName = (TextView) v.findViewById(R.id.itemAuthor);

            authorOnlineIcon = (ImageView) v.findViewById(R.id.itemAuthorOnlineIcon);
            authorUsername = (TextView) v.findViewById(R.id.itemAuthorUsername);

            itemImage = (ResizableImageView) v.findViewById(R.id.itemImg);
            postText = (EmojiconTextView) v.findViewById(R.id.item_post_text);
            firstCommentText = (EmojiconTextView) v.findViewById(R.id.item_first_comment_shown);
            commentAuthorName = (TextView) v.findViewById(R.id.commentAuthor);
            commentTimeAgo = (TextView) v.findViewById(R.id.commentTimeAgo);
            playVideoIcon = (ImageView) v.findViewById(R.id.itemPlayVideo);

            menuButton = (ImageView) v.findViewById(R.id.itemMenuButton);

            likeIcon = (ImageView) v.findViewById(R.id.itemLikeImg);
            commentIcon = (ImageView) v.findViewById(R.id.itemCommentImg);
            shareIcon = (ImageView) v.findViewById(R.id.itemShareImg);

            timeAgo = (TextView) v.findViewById(R.id.itemTimeAgo);
            // The time starts hidden. Feed binds show it again and fill it with timeAgo.
            timeAgo.setVisibility(View.GONE);
            postTag = (TextView) v.findViewById(R.id.itemPostTag);


            likesLabel = (TextView) v.findViewById(R.id.likesLabel);
            likesCount = (TextView) v.findViewById(R.id.itemLikesCount);
            commentsCount = (TextView) v.findViewById(R.id.itemCommentsCount);
            sharesCount = (TextView) v.findViewById(R.id.itemSharesCount);

            imageProgress = (ProgressBar) v.findViewById(R.id.progressBar);

            likeButton = (MaterialRippleLayout) v.findViewById(R.id.itemLikeButton);
            // Profile rows hide the like and share buttons, and onBindViewHolder does not show
            // them again.
            if(profileMode) { likeButton.setVisibility(View.GONE); }
            commentButton = (MaterialRippleLayout) v.findViewById(R.id.itemCommentButton);
            shareButton = (MaterialRippleLayout) v.findViewById(R.id.itemShareButton);
            if(profileMode) { shareButton.setVisibility(View.GONE); }

            linkContainer = (LinearLayout) v.findViewById(R.id.linkContainer);
            linkTitle = (TextView) v.findViewById(R.id.linkTitle);
            linkDescription = (TextView) v.findViewById(R.id.linkDescription);
            linkImage = (ImageView) v.findViewById(R.id.linkImage);

            firstCommentLayout = (LinearLayout) v.findViewById(R.id.first_comment_shown_layout);
            // Stays hidden until a profile-mode bind finds at least one comment.
            firstCommentLayout.setVisibility(View.GONE);
            firstCommentHeader = (LinearLayout) v.findViewById(R.id.firstCommentShownHeaderContainer);

            locationContainer = (LinearLayout) v.findViewById(R.id.locationContainer);
            city = (TextView) v.findViewById(R.id.itemCity);
            country = (TextView) v.findViewById(R.id.itemCountry);

            commentAuthorPhoto = (CircleImageView) v.findViewById(R.id.commentAuthorPhoto);
            answerNowButton = (Button) v.findViewById(R.id.answer_now);
            answersCount = (TextView) v.findViewById(R.id.itemAnswersCount);
            answersCount2 = (TextView) v.findViewById(R.id.itemAnswersCount2);
            commentsLabel = (TextView) v.findViewById(R.id.commentsLabel);
            answersLabel = (TextView) v.findViewById(R.id.answersLabel);
            answersLabel2 = (TextView) v.findViewById(R.id.answersLabel2);

            // The answer labels and both answer containers start hidden. Only profile binds set
            // them.
            answersLabel2.setVisibility(View.GONE);
            answersLabel.setVisibility(View.GONE);

            cardFooterContainer = (LinearLayout) v.findViewById(R.id.cardFooterContainer);
            answersTopContainer = (LinearLayout) v.findViewById(R.id.answersTopLayoutContainer);
            answersTopContainer.setVisibility(View.GONE);
            answersBottomContainer = (LinearLayout) v.findViewById(R.id.answersBottomLayoutContainer);
            answersBottomContainer.setVisibility(View.GONE);
            commentsTopContainer = (LinearLayout) v.findViewById(R.id.commentsTopLayoutContainer);

            // Profile rows hide the comments header and the card footer, and feed rows show both.
            if(profileMode) {
                commentsTopContainer.setVisibility(View.GONE);
                cardFooterContainer.setVisibility(View.GONE);
            } else {
                commentsTopContainer.setVisibility(View.VISIBLE);
                cardFooterContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holder for the pinned highlight row, with its text, image and enclosing layout.
     */
    public final class PinnedViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout pinnedPostLayout;
        public TextView highlightText;
        public ImageView highlightImage;

        public PinnedViewHolder(View v) {
            super(v);

            highlightText = (TextView) v.findViewById(R.id.textViewHighlight);
            highlightImage = (ImageView) v.findViewById(R.id.imageViewHighlight);
            pinnedPostLayout = (RelativeLayout) v.findViewById(R.id.pinnedPostRelativeLayout);
        }
    }

    /**
     * Assigned through menuListener. It receives the post, the id of the menu entry that was
     * picked, and the list index for that post.
     */
    public interface ItemActionListener {
        void onItemAction(FeedItem item, int menuItemId, int position);
    }
}
