/*
 * Feeds a ListView with CommentItem rows showing author, avatar, text with clickable hashtags, a
 * time label naming the reply target, a like button with count and an optional link preview. Row
 * views are reused through a ViewHolder kept in the view's tag, and each child view is tagged with
 * its row position. Hashtag taps return through onHashtagClick and open HashtagsActivity, the
 * action icon reports its position to the CommentActionListener, and the like button updates the
 * shared CommentItem at once, sends a request through the App request queue and redraws with
 * notifyDataSetChanged.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.Alerts;
import com.almetix.app.HashtagsActivity;
import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.CommentItem;
import com.almetix.app.util.CommentActionListener;
import com.almetix.app.util.HashtagLinker;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.SpanClickListener;
import com.almetix.app.view.ResizableImageView;
import com.balysv.materialripple.MaterialRippleLayout;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommentAdapter extends BaseAdapter implements ApiUrls,SpanClickListener{


    public static int defaultMode = 1;
    /**
     * Passed to linkifyHashtags on every bind; because it is static, a change affects every
     * CommentAdapter instance from the next redraw, and it starts at 0.
     */
    public static int highlightMode;
    public Boolean selected = false;
    ImageLoader imageLoader = App.getInstance().getImageLoader();
    Activity activity;
    HashtagLinker hashtagLinker;
    private List<CommentItem> comments;
    private LayoutInflater inflater;
    private CommentActionListener commentActionListener;
    /**
     * Decides the footer visibility of every row; it is unboxed in getView, so passing null to the
     * constructor makes getView throw NullPointerException.
     */
    private Boolean showFooter = false;

    public CommentAdapter(Activity activity, List<CommentItem> comments, CommentActionListener commentActionListener, Boolean showFooter) {
        this.activity = activity;
        this.comments = comments;
        this.commentActionListener = commentActionListener;
        this.showFooter = showFooter;
        hashtagLinker = new HashtagLinker();
    }

    @Override
    public void onHashtagClick(CharSequence text) {
        Intent intent = new Intent(activity,HashtagsActivity.class);
        intent.putExtra("hashtag",text);
        activity.startActivity(intent);

    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row positions serve as ids, so they shift when comments are inserted or removed.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The inflater is fetched from the activity on the first getView and reused after that.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            // With a null root the layout params on the XML root element are not applied to the
            // row.
            convertView = inflater.inflate(R.layout.comment_list_row, null);
            holder = new ViewHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.commentAuthorPhoto);
            holder.image = (ResizableImageView) convertView.findViewById(R.id.commentImg);

            // helpful button
            holder.helpfulButton = (MaterialRippleLayout) convertView.findViewById(R.id.itemHelpfulButton);
            holder.footer = (LinearLayout) convertView.findViewById(R.id.commentFooter);
            holder.footer.setVisibility(View.GONE);
            holder.helpfulThumbUp = (ImageView) convertView.findViewById(R.id.commentHelpfulThumbUp);
            holder.commentAction = (ImageView) convertView.findViewById(R.id.commentAction);

            holder.likesCount = (TextView) convertView.findViewById(R.id.commentLikesCount);

            holder.text = (EmojiconTextView) convertView.findViewById(R.id.commentText);
            holder.author = (TextView) convertView.findViewById(R.id.commentAuthor);

            holder.verifyBadge = (ImageView) convertView.findViewById(R.id.verify_badge);
            holder.verifyBadge.setVisibility(View.GONE);
            holder.timeAgo = (TextView) convertView.findViewById(R.id.commentTimeAgo);

            holder.linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
            holder.linkTitle = (TextView) convertView.findViewById(R.id.linkTitle);
            holder.linkDescription = (TextView) convertView.findViewById(R.id.linkDescription);
            holder.linkImage = (ImageView) convertView.findViewById(R.id.linkImage);
            // The holder rides in the tag so a recycled convertView skips all the lookups above.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The field is set at construction; this only fills it again if it became null.
        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        // Each tag records the position of the current bind, so a handler can read the row it
        // belongs to at click time, as the commentAction handler does.
        holder.avatar.setTag(position);
        holder.text.setTag(position);
        holder.author.setTag(position);
        holder.verifyBadge.setTag(position);
        holder.timeAgo.setTag(position);
        holder.image.setTag(position);
        holder.commentAction.setTag(position);
        holder.likesCount.setTag(position);
        holder.helpfulButton.setTag(position);
        holder.footer.setTag(position);
        holder.helpfulThumbUp.setTag(position);

        if (showFooter) {
            holder.footer.setVisibility(View.VISIBLE);
        } else {
            holder.footer.setVisibility(View.GONE);
        }

        // Captured as final so the click handlers below act on this comment even after the view is
        // recycled for another row.
        final CommentItem item = comments.get(position);

        holder.author.setVisibility(View.VISIBLE);
        holder.author.setText(item.fromUserFullname);
        // Hidden on every bind and shown again only when the preview test below passes, so a
        // recycled row never keeps the previous comment's preview.
        holder.linkContainer.setVisibility(View.GONE);
        // The badge shows only when verified is exactly 1.
        if (item.verified != 1) {
            holder.verifyBadge.setVisibility(View.GONE);
        } else {
            holder.verifyBadge.setVisibility(View.VISIBLE);
        }
        holder.author.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("profileId", item.fromUserId);
                activity.startActivity(intent);
            }
        });

        // fromUserPhotoUrl must be non-null; there is no null check here.
        if (item.fromUserPhotoUrl.length() != 0) {
            holder.avatar.setVisibility(View.VISIBLE);
            imageLoader.get(item.fromUserPhotoUrl,
                    ImageLoader.getImageListener(holder.avatar, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(R.drawable.profile_default_photo);
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("profileId", item.fromUserId);
                activity.startActivity(intent);
            }
        });

        holder.commentAction.setVisibility(View.VISIBLE);
        holder.commentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag set in the latest bind, not from the value this
                // handler was created with.
                int pos = (Integer) v.getTag();
                commentActionListener.onCommentAction(pos);
            }
        });
        holder.text.setText(item.text.replaceAll("<br>", "\n"));
        // Without LinkMovementMethod the clickable hashtag spans would not react to taps.
        holder.text.setMovementMethod(LinkMovementMethod.getInstance());


        // Html.fromHtml takes a mode flag from API 24 on and the one-argument form before that;
        // toString drops the HTML styling, turns the markup into plain text, and linkifyHashtags
        // then adds the hashtag spans, coloured "#5BCFF2", reporting taps to this adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.text.setText(hashtagLinker.linkifyHashtags(Html.fromHtml(item.text, Html.FROM_HTML_MODE_LEGACY).toString(), this, highlightMode, "#5BCFF2"), TextView.BufferType.SPANNABLE);
        } else {
            holder.text.setText(hashtagLinker.linkifyHashtags(Html.fromHtml(item.text).toString(), this, highlightMode, "#5BCFF2"), TextView.BufferType.SPANNABLE);
        }

        holder.text.setVisibility(View.VISIBLE);

        // Example: timeAgo "5m", replyToId 12, empty replyToFullName and replyToUsername "u42"
        // give "5m", the label_to string and "@u42" joined by spaces; replyToId 0 leaves just
        // "5m".
        String timeText = item.timeAgo;
        if (item.replyToId != 0) {
            // replyToFullName must be non-null whenever replyToId is non-zero.
            if (item.replyToFullName.length() != 0) {
                timeText = timeText + " " + activity.getString(R.string.label_to) + " " + item.replyToFullName;
            } else {
                timeText = timeText + " " + activity.getString(R.string.label_to) + " @" + item.replyToUsername;
            }
        }

        holder.likesCount.setText(Long.toString(item.likesCount));
        if (item.myLike) {
            holder.helpfulThumbUp.setImageResource(R.drawable.like_active);
        } else {
            holder.helpfulThumbUp.setImageResource(R.drawable.like_default);
        }

        holder.helpfulButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An accountId of 0 means no signed-in user, so only the login alert is shown.
                if (App.getInstance().accountId != 0) {
                    // Optimistic toggle: the like state and count change at once, and the server
                    // reply then overwrites both with its own values; a network error undoes it.
                    if (item.myLike) {
                        item.setMyLike(false);
                        item.likesCount--;
                    } else {
                        item.setMyLike(true);
                        item.likesCount++;
                    }
                    // The request goes to likeQuestionCommentsUrl carrying the params from
                    // getParams below, and its reply is handled on the listeners that follow.
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(likeQuestionCommentsUrl,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // Server values replace the optimistic ones only when
                                        // "error" is false; a missing key raises JSONException,
                                        // which is logged and keeps the optimistic values, and
                                        // finally redraws in every case.
                                        if (!response.getBoolean("error")) {
                                            item.likesCount = response.getInt("likesCount");
                                            item.setMyLike(response.getBoolean("myLike"));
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
                            // Reverses the optimistic toggle: a like that took the count from 10
                            // to 11 flips myLike back to false and takes the count back to 10.
                            item.setMyLike(!item.myLike);
                            item.likesCount += item.myLike ? 1 : -1;
                            notifyDataSetChanged();
                        }

                    }) {

                        @Override
                        protected Map<String, String> getParams() {

                            Map<String, String> params = new HashMap<String, String>();
                            // Account id, token and API version are read from the App singleton
                            // when the request builds its params.
                            params.put("apiVersion", App.getInstance().apiVersion);
                            params.put("accountId", Long.toString(App.getInstance().accountId));
                            params.put("accessToken", App.getInstance().accessToken);
                            params.put("commentId", Long.toString(item.id));
                            params.put("questionId", Long.toString(item.postId));
                            return params;
                        }
                    };
                    App.getInstance().addToRequestQueue(jsonRequest);
                    // Redraws right away so the optimistic like state and count show before the
                    // server answers.
                    notifyDataSetChanged();
                } else {
                    Alerts.showLoginAlert(activity, activity.getString(R.string.login_alert_helpful));
                }
            }
        });

        // link preview is shown only when url, image, title and description are all present
        if (item.linkUrl != null && item.linkUrl.length() > 0 && item.linkImageUrl != null && item.linkImageUrl.length() != 0
                && item.linkTitle != null && item.linkTitle.length() != 0
                && item.linkDescription != null && item.linkDescription.length() != 0) {
            holder.linkContainer.setVisibility(View.VISIBLE);
            holder.linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.linkUrl.startsWith("https://") && !item.linkUrl.startsWith("http://")) {
                        item.linkUrl = "http://" + item.linkUrl;
                    }
                    // ACTION_VIEW with the URL lets the system pick an app to open the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.linkUrl));
                    view.getContext().startActivity(intent);
                }
            });
            if (item.linkImageUrl != null && item.linkImageUrl.length() != 0) {
                imageLoader.get(item.linkImageUrl, ImageLoader.getImageListener(holder.linkImage, R.drawable.img_link, R.drawable.img_link));
            } else {
                holder.linkImage.setImageResource(R.drawable.img_link);
            }
            if (item.linkTitle != null && item.linkTitle.length() != 0) {
                holder.linkTitle.setText(item.linkTitle);
            } else {
                holder.linkTitle.setText("Link");
            }
            if (item.linkDescription != null && item.linkDescription.length() != 0) {
                holder.linkDescription.setText(item.linkDescription);
            } else {
                holder.linkDescription.setText("Link");
            }
        }
        holder.timeAgo.setVisibility(View.VISIBLE);
        holder.timeAgo.setText(timeText);
        // The comment image view is hidden on every bind in this adapter.
        holder.image.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Cache of one row's child views, kept in the row view's tag by getView.
     */
    static final class ViewHolder {
        public ImageView avatar;
        public TextView author;
        public ImageView verifyBadge;
        public EmojiconTextView text;
        public TextView timeAgo;
        public ImageView commentAction;

        public MaterialRippleLayout helpfulButton;
        public LinearLayout footer;
        public ImageView helpfulThumbUp;
        public TextView likesCount;

        public ResizableImageView image;

        public LinearLayout linkContainer;
        public TextView linkTitle;
        public TextView linkDescription;
        public ImageView linkImage;
    }
}
