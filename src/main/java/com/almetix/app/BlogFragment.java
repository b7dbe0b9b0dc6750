/*
 * Shows blog categories as rows, each holding a card per post and a closing load-more card,
 * fetched by POSTing the account id and access token to the category URL with OkHttp. onCreateView
 * wires pull-to-refresh and the all-posts link, then either starts loadCategories or redraws from
 * the cached categories list. loadCategories fills that shared list on the OkHttp callback thread,
 * then hands off to the UI thread for displayCategories. On success, parse failure and network
 * failure alike, the callback posts a spinner stop. The click listeners keep only positions and
 * look the post or category up in categories when tapped.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.Category;
import com.almetix.app.chat.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BlogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ApiUrls {
    /**
     * Overwritten by displayCategories for each category it draws, so it ends as the id of the
     * last category that had posts.
     */
    int categoryId;
    LinearLayout categoryContainer;
    SwipeRefreshLayout swipeLayout;
    /**
     * Holds the post being bound during displayCategories' inner loop.
     */
    Post currentBlogItem;
    /**
     * Set to true after an items array has been parsed into categories.
     */
    boolean dataLoaded = false;
    /**
     * Instance state that outlives the view, so a recreated view can be redrawn without a new
     * request; written on the OkHttp thread and read on the UI thread.
     */
    ArrayList<Category> categories = new ArrayList<Category>();

    @Override
    public final void onRefresh() {
        // With no network, no request is made; the spinner is stopped and the list is left as it
        // is.
        if (App.getInstance().isNetworkAvailable() == false) {
            Log.i("TAG", "onRefresh: ELSE ");
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            return;
        }

        // A refresh only fetches while the list is empty; once categories have loaded, pulling
        // down only stops the spinner and reloads nothing.
        if (categories.size() == 0) {
            loadCategories();
            Log.i("TAG", "onRefresh: GetCategoryItem() called");
        } else if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the spinner, then sends the request asynchronously; the list is replaced and drawn
     * only when the response parses with error false and an items array.
     */
    private void loadCategories() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }

        // A new client is built on each call, with 50-second connect, read and write timeouts.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(50L, TimeUnit.SECONDS);
        client.setReadTimeout(50L, TimeUnit.SECONDS);
        client.setWriteTimeout(50L, TimeUnit.SECONDS);

        try {
            // Form-encoded multipart body with the two credentials the server expects.
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("accountId", Long.toString(App.getInstance().accountId))
                    .addFormDataPart("accessToken", App.getInstance().accessToken)
                    .build();

            Request request = new Request.Builder().url(categoryBlogPostsUrl)
                    .addHeader("Accept", "application/json;")
                    .method("POST", requestBody)
                    .build();

            // enqueue returns at once; the callbacks run on a background thread, so each UI step
            // goes through runOnUiThread, and getActivity() is null-checked because the fragment
            // may have been detached by then.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public final void onResponse(final Response response) throws IOException {
                    // The whole body is read into memory before parsing.
                    String jsonData = response.body().string();
                    try {
                        JSONObject responseObj = new JSONObject(jsonData);
                        // getBoolean throws when the error key is missing, which lands in the
                        // catch and clears the list; error true or no items leaves the list
                        // untouched and only the finally block stops the spinner.
                        if (!responseObj.getBoolean("error")) {
                            if (responseObj.has("items")) {
                                // Cleared first so a reload replaces the list instead of adding a
                                // second copy of each category.
                                categories.clear();

                                JSONArray jArray = responseObj.getJSONArray("items");

                                for (int j = 0; j < jArray.length(); j++) {

                                    // An element that is not a JSON object fails this cast and
                                    // goes to the catch, dropping the categories added so far.
                                    JSONObject object = (JSONObject) jArray.get(j);
                                    Category catItem = new Category(object);

                                    categories.add(catItem);
                                }
                                dataLoaded = true;
                                // When the fragment is detached the data stays in categories, and
                                // the next onCreateView draws it without a request.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            displayCategories();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (final Throwable e) {
                        // A parse failure drops any categories read so far, so a refresh loads
                        // them again, and stops the spinner.
                        categories.clear();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("STREAM success", response.toString());
                                    if (swipeLayout != null) {
                                        swipeLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }
                    } finally {
                        // Runs after both success and failure, so the spinner stop may be posted
                        // twice; each post only sets refreshing to false.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("STREAM success", response.toString());
                                    if (swipeLayout != null) {
                                        swipeLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public final void onFailure(Request request, IOException e) {
                    // A transport failure keeps whatever categories were already loaded and only
                    // stops the spinner.
                    e.printStackTrace();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (swipeLayout != null) {
                                    swipeLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches errors thrown while building or enqueuing the request, before any callback
            // exists, and stops the spinner on the calling thread.
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Appends a row to categoryContainer for each category with at least one post and removes no
     * rows already there; categories with null or empty articles are skipped. It calls
     * getActivity() and getContext(), so it must run on the UI thread while the fragment is
     * attached.
     */
    private void displayCategories() {
        if (categories.size() > 0) {
            for (int catPos = 0; catPos < categories.size(); catPos++) {
                Category catObj = categories.get(catPos);
                ArrayList<Post> catBlogPosts = catObj.articles;

                if ((catBlogPosts != null) && (catBlogPosts.size() > 0)) {

                    View catRow = getActivity().getLayoutInflater().inflate(R.layout.blog_category_and_seemore_row, categoryContainer, false);

                    TextView catNameView = (TextView) catRow.findViewById(R.id.txt_category_name);
                    catNameView.setText(catObj.name);

                    TextView catSeeMoreView = (TextView) catRow.findViewById(R.id.text_see_more);
                    catSeeMoreView.setOnClickListener(new CategorySeeMoreListener(catPos));

                    LinearLayout catItemsContainer = (LinearLayout) catRow.findViewById(R.id.article_container);

                    // One extra pass for the "load more" item
                    for (int itemPos = 0; itemPos <= catBlogPosts.size(); itemPos++) {
                        // With three posts itemPos runs 0 to 3: positions 0, 1 and 2 add post
                        // cards and position 3 adds the load-more card, four views in all.
                        if (itemPos < catBlogPosts.size()) {
                            currentBlogItem = catBlogPosts.get(itemPos);

                            View newCatItemView = getActivity().getLayoutInflater().inflate(R.layout.blog_item, catItemsContainer, false);

                            ImageView imageView = (ImageView) newCatItemView.findViewById(R.id.blog_feature_image_thumbnail);
                            TextView txt_title = (TextView) newCatItemView.findViewById(R.id.txt_title);
                            TextView txt_author = (TextView) newCatItemView.findViewById(R.id.txt_author);
                            TextView txt_viewCount = (TextView) newCatItemView.findViewById(R.id.txt_ViewCount);
                            ImageView img_authPhoto = (ImageView) newCatItemView.findViewById(R.id.authot_img);

                            // The author photo uses default_user both while loading and when
                            // loading fails.
                            Glide.with(getContext()).load(currentBlogItem.authorPhoto)
                                    .apply(new RequestOptions().placeholder(R.drawable.default_user).error(R.drawable.default_user)).into(img_authPhoto);

                            txt_title.setText(currentBlogItem.title);
                            txt_author.setText(currentBlogItem.authorFullname);
                            txt_viewCount.setText(String.valueOf(currentBlogItem.viewCount));
                            Glide.with(getContext()).load(currentBlogItem.imgSmall)
                                    .apply(new RequestOptions().placeholder(R.color.white).error(R.drawable.img_loading_error)).into(imageView);

                            // Captures the post and category positions, which are looked up in
                            // categories again when the card is tapped.
                            newCatItemView.setOnClickListener(new BlogItemClickListener(itemPos, catPos));

                            catItemsContainer.addView(newCatItemView);
                        } else {
                            categoryId = catObj.id;
                            // The load more item ends the strip and opens the category's list.
                            View newCatItemView = getActivity().getLayoutInflater().inflate(R.layout.blog_item_loadmore, catItemsContainer, false);
                            // Shares the see-more listener, so this card and the row's "see more"
                            // text open the same category list.
                            newCatItemView.setOnClickListener(new CategorySeeMoreListener(catPos));
                            catItemsContainer.addView(newCatItemView);
                        }
                    }
                    categoryContainer.addView(catRow);
                }
            }
        }

        // Stops the spinner even when no category had posts and nothing was drawn.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Each call inflates a new layout, so views from a previous layout are not reused.
        View view = inflater.inflate(R.layout.fragment_blog, container, false);

        categoryContainer = (LinearLayout) view.findViewById(R.id.category_container);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
        }
        // All posts, with trending on the sheet of that screen, open from the link above the rows.
        view.findViewById(R.id.text_all_posts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BlogCategoryViewActivity.class));
            }
        });
        // The first view triggers the network load; a view created later with categories already
        // held is redrawn from memory instead.
        if (categories.size() == 0) {
            loadCategories();
            Log.i("TAG", "onCreateView: GetCategoryItem() called");
        } else {
            displayCategories();
            Log.i("TAG", "onCreateView: displayData() called");
        }
        return view;
    }

    /**
     * Opens BlogViewActivity with the tapped post under "blog" and its author photo under
     * "authorImage".
     */
    public final class BlogItemClickListener implements View.OnClickListener {
        int itemPosition;
        int categoryPosition;

        public BlogItemClickListener(int itemPosition, int categoryPosition) {
            this.itemPosition = itemPosition;
            this.categoryPosition = categoryPosition;
        }

        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(getActivity(), BlogViewActivity.class);

            Post catBlog = categories.get(categoryPosition).articles.get(itemPosition);
            intent.putExtra("blog", catBlog);
            intent.putExtra("authorImage", catBlog.authorPhoto);
            startActivity(intent);
        }
    }

    /**
     * Opens BlogCategoryListActivity with the id and name of the category at the stored position.
     */
    public final class CategorySeeMoreListener implements View.OnClickListener {
        int position;

        public CategorySeeMoreListener(int position) {
            this.position = position;
        }

        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(getActivity(), BlogCategoryListActivity.class);
            intent.putExtra("catId", categories.get(position).id);
            intent.putExtra("catName", categories.get(position).name);
            startActivity(intent);
        }
    }
}
