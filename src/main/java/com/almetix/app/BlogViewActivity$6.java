package com.almetix.app;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.almetix.app.chat.Post;
import com.bumptech.glide.Glide;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the related-posts strip from the server reply.
 */
final class BlogViewActivity$6 implements Response.Listener<JSONObject> {

    BlogViewActivity$6(BlogViewActivity blogViewActivity) {
        this.activity = blogViewActivity;
    }

    @Override
    public final void onResponse(JSONObject obj) {
        JSONObject response = (JSONObject) obj;
        try {
            if (!response.getBoolean("error")) {
                // getInt throws when "itemId" is absent, so the rest of the reply is skipped.
                activity.itemId = response.getInt("itemId");
                // This runs before the has("items") check, so a missing items key throws here and
                // the check below never helps.
                Log.e("message", response.getString("items"));
                if (response.has("items")) {
                    JSONArray items = response.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = (JSONObject) items.get(i);
                        Post post = new Post(item);
                        activity.relatedPosts.add(post);
                    }
                }
                // The container stays hidden when there are no related posts.
                if (activity.relatedPosts.size() > 0) {
                    LinearLayout relatedPostContainer = (LinearLayout) activity.findViewById(R.id.related_post_container);
                    for (Iterator iterator = activity.relatedPosts.iterator(); iterator.hasNext();) {
                        Post blog = (Post) iterator.next();
                        View view = activity.getLayoutInflater().inflate(R.layout.related_post_item, relatedPostContainer, false);
                        ImageView imageView = (ImageView) view.findViewById(R.id.img_related_post);
                        // Loads only while the activity is alive, so no image request targets a
                        // destroyed activity.
                        if (!BlogViewActivity.checkActivityDestroyed(activity)) {
                            Glide.with(activity).load(blog.imgNormal).into(imageView);
                        }
                        TextView textView = (TextView) view.findViewById(R.id.txt_related_blog);
                        textView.setText(blog.title);
                        Log.e("message", textView.getText().toString());

                        // Each row keeps its own Post for the click.
                        view.setOnClickListener(new BlogViewActivity$6$1(this, blog));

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
