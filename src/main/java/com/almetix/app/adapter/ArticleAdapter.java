/*
 * Adapts a shared list of Post objects to ListView rows inflated from blog_item, reusing recycled
 * rows when given one. getView fills the title, author and view count and loads the author photo
 * and the small image with Glide. The activity is used for both inflation and Glide. The
 * openOnClick flag is fixed at construction and decides whether rows get a listener that starts
 * BlogViewActivity with the post and its author photo.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almetix.app.BlogViewActivity;
import com.almetix.app.R;
import com.almetix.app.chat.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * ListView rows of blog posts, bound like the cards of BlogFragment; with openOnClick a tapped row
 * opens its post in BlogViewActivity.
 */
public class ArticleAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Post> items;
    /**
     * Set once in the constructor. When false, this adapter sets no click listener on any row.
     */
    private boolean openOnClick;

    public ArticleAdapter(Activity activity, ArrayList<Post> items, boolean openOnClick) {
        this.activity = activity;
        this.items = items;
        this.openOnClick = openOnClick;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.blog_item, parent, false);
        }
        final Post post = items.get(position);

        ((TextView) convertView.findViewById(R.id.txt_title)).setText(post.title);
        ((TextView) convertView.findViewById(R.id.txt_author)).setText(post.authorFullname);
        ((TextView) convertView.findViewById(R.id.txt_ViewCount)).setText(String.valueOf(post.viewCount));
        // The author photo shows default_user both while loading and on failure. The thumbnail
        // below shows white while loading and img_loading_error on failure.
        Glide.with(activity).load(post.authorPhoto)
                .apply(new RequestOptions().placeholder(R.drawable.default_user).error(R.drawable.default_user))
                .into((ImageView) convertView.findViewById(R.id.authot_img));
        Glide.with(activity).load(post.imgSmall)
                .apply(new RequestOptions().placeholder(R.color.white).error(R.drawable.img_loading_error))
                .into((ImageView) convertView.findViewById(R.id.blog_feature_image_thumbnail));

        if (openOnClick) {
            // Set again on every bind, so a recycled row opens the post it now shows rather than
            // the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, BlogViewActivity.class);
                    // The whole post goes as an extra, so Post must be Parcelable or Serializable.
                    // The author photo is also sent as its own extra.
                    intent.putExtra("blog", post);
                    intent.putExtra("authorImage", post.authorPhoto);
                    activity.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}
