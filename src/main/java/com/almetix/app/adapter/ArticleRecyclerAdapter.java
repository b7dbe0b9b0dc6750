/*
 * Binds a list of Post objects to RecyclerView rows inflated from blog_item. onCreateViewHolder
 * inflates a row, and its ViewHolder looks up the views once. onBindViewHolder fills the text and
 * loads both images with Glide. Every row shares the single public onClickListener, read at bind
 * time, so it must be set before rows are bound to take effect.
 */
package com.almetix.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almetix.app.R;
import com.almetix.app.chat.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * RecyclerView twin of ArticleAdapter: blog_item rows of posts; a tap goes to onClickListener,
 * which the host sets.
 */
public class ArticleRecyclerAdapter extends RecyclerView.Adapter<ArticleRecyclerAdapter.ViewHolder> {
    private ArrayList<Post> items;
    private Context context;
    /**
     * Read in onBindViewHolder. If it is still null, rows bound at that time get no click
     * handling, and a later change reaches only rows bound afterwards.
     */
    public View.OnClickListener onClickListener;

    public ArticleRecyclerAdapter(ArrayList<Post> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.blog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Post post = items.get(position);
        holder.title.setText(post.title);
        holder.author.setText(post.authorFullname);
        holder.viewCount.setText(String.valueOf(post.viewCount));
        Glide.with(context).load(post.authorPhoto)
                .apply(new RequestOptions().placeholder(R.drawable.default_user).error(R.drawable.default_user))
                .into(holder.authorPhoto);
        // Same placeholders as ArticleAdapter: white while the thumbnail loads and
        // img_loading_error if it fails.
        Glide.with(context).load(post.imgSmall)
                .apply(new RequestOptions().placeholder(R.color.white).error(R.drawable.img_loading_error))
                .into(holder.thumbnail);
        // The same listener goes on every row. It receives only the tapped row's view, not its
        // position or post.
        holder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the five views of a blog_item row, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView authorPhoto;
        TextView title;
        TextView author;
        TextView viewCount;

        public ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.blog_feature_image_thumbnail);
            authorPhoto = (ImageView) view.findViewById(R.id.authot_img);
            title = (TextView) view.findViewById(R.id.txt_title);
            author = (TextView) view.findViewById(R.id.txt_author);
            viewCount = (TextView) view.findViewById(R.id.txt_ViewCount);
        }
    }
}
