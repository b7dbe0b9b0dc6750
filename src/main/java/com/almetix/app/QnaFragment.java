/*
 * Shows a paged stream of questions in a RecyclerView, loaded from questionStreamUrl, with
 * swipe-to-refresh and scroll-triggered paging. loadItems posts the lastItemId cursor, and its
 * response replaces or extends the items list that ItemAdapter displays. onLoadFinished then
 * decides from the page size whether more pages exist and resets the loading flags. The list,
 * cursor and hasMore flag are saved in onSaveInstanceState and reused in onCreate, so a restored
 * fragment makes no request until the user refreshes. Item menu actions open dialogs or activities
 * keyed by list position, and onActivityResult applies their results to the same list.
 */
package com.almetix.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.app.adapter.ItemAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.DeletePostDialog;
import com.almetix.app.dialog.ItemOptionsDialog;
import com.almetix.app.dialog.PostReportDialog;
import com.almetix.app.dialog.QuestionDeleteDialog;
import com.almetix.app.dialog.ReportOptionsDialog;
import com.almetix.app.util.JsonObjectRequest;
import com.almetix.app.util.ShareHelper;
import com.almetix.app.util.ActionIconListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives swipe refreshes through onRefresh and item icon taps through onActionIconClick. The URL
 * constants come from ApiUrls.
 */
public final class QnaFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ApiUrls, ActionIconListener
{

    /**
     * ItemAdapter is built over this same list, so changes here appear once notifyDataSetChanged
     * is called. The list can hold ad entries (viewMode 1) besides questions, so every position
     * used here counts those entries too.
     */
    ArrayList<FeedItem> items;
    RecyclerView itemList;
    ItemAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    TextView messageView;
    /**
     * Paging cursor. 0 asks for the newest items, and each successful response sets it to the
     * server's itemId so the next page continues from there.
     */
    private int lastItemId = 0;
    /**
     * Number of JSON items in the last parsed response, not list entries. onLoadFinished compares
     * it with 20.
     */
    private int itemCount = 0;

    /**
     * True while a next-page request runs. The response then appends instead of clearing, and
     * further scroll loads are blocked until onLoadFinished.
     */
    private Boolean loadingMore = false;
    private Boolean hasMore = false;
    /**
     * True when onCreate found a saved state; onCreateView then skips the initial load.
     */
    private Boolean restored = false;

    ImageLoader imageLoader = App.getInstance().getImageLoader();
    /**
     * Path of the locally saved profile photo, filled from the loaded bitmap or from App's stored
     * path.
     */
    private String profilePhotoPath = "";
    ImageView profilePhoto;
    TextView askQuestionView;

    /**
     * Scratch values for the scroll listener's end-of-list check, read from the layout manager on
     * each scroll start.
     */
    int visibleCount = 0;
    int firstVisible = 0;
    int totalCount = 0;

    @Override
    public final void onActionIconClick(int index)
    {
        // The author is compared with the current account. Own items get the options dialog and
        // other users' items the report dialog. Both dialogs receive the position and qna=true as
        // arguments.
        FeedItem item = items.get(index);
        if(item.authorId == App.getInstance().accountId)
        { //current users
            android.app.FragmentManager fm = getActivity().getFragmentManager();
            ItemOptionsDialog dialog = new ItemOptionsDialog();
            Bundle args = new Bundle();
            args.putInt("position", index);
            args.putBoolean("qna", true);
            dialog.setArguments(args);
            dialog.show(fm, "alert_my_post_action");
        }
        else
        { //other users
            android.app.FragmentManager fm = getActivity().getFragmentManager();
            ReportOptionsDialog dialog = new ReportOptionsDialog();
            Bundle args = new Bundle();
            args.putInt("position", index);
            args.putBoolean("qna", true);
            dialog.setArguments(args);
            dialog.show(fm, "alert_post_action");
        }
    }

    public final void showMessage(String message)
    {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public final void loadItems()
    {
        // The swipe spinner also shows for paging and programmatic loads, not just for the
        // gesture.
        if(refreshLayout != null)
        {
            refreshLayout.setRefreshing(true);
        }

        // feed items
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                questionStreamUrl,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public final void onResponse(JSONObject response)
                    {

                        // The response can arrive after the fragment has left its activity.
                        // isAdded and the getActivity check stop it from touching views or
                        // resources then.
                        if(isAdded())
                        {

                            if(getActivity() == null)
                            {
                                return;
                            }

                            // Only a non-paging load clears the list; a page load with loadingMore
                            // set appends to what is there.
                            if(!loadingMore && response.optBoolean("error", true) == false)
                            {
                                // A refresh that gets an error flag, or none, keeps the items shown.
                                items.clear(); // remove currents items
                            }


                            try
                            {

                                /*
                                set itemCount to 0
                                if server returns no items it will stay at 0
                                 */
                                itemCount = 0;


                                // If the error key is missing, getBoolean throws and control goes
                                // to the catch with itemCount still 0, so hasMore becomes false.
                                if(response.getBoolean("error") == false)
                                {

                                /*
                                get the last item id
                                since the requests for more items will be after this point
                                 */
                                    lastItemId = response.getInt("itemId");

                                /*
                                json array of items
                                 */
                                    JSONArray jsonItems;
                                    if(response.has("items")) // check if there is items on the response
                                    {
                                        jsonItems = response.getJSONArray("items");
                                        // itemCount is taken from the JSON array before any ad
                                        // entry is added. For example, 20 items plus an ad give 21
                                        // list entries but itemCount 20, so hasMore stays true.
                                        itemCount = jsonItems.length();

                                        if(itemCount > 0)
                                        {
                                        /*
                                        process the items in the json array, convert then to FeedItem object
                                         */
                                            for(int index = 0; index < jsonItems.length(); index++)
                                            {
                                                JSONObject jsonObj = (JSONObject)jsonItems.get(index);
                                                FeedItem item = new FeedItem(jsonObj);
                                                item.viewMode = 0; //mode, 0 is a item, 1 is admob ad

                                            /*
                                            add the item to the adapter
                                             */
                                                items.add(item);

                                            /*
                                            admob ads
                                             */
                                                if(index == 0 && App.getInstance().admob == 1)
                                                {
                                                    // index restarts with each response, so with admob
                                                    // on, every page, later pages included, gets one ad
                                                    // copy of its first item placed right after it.
                                                    FeedItem adItem = new FeedItem(jsonObj);
                                                    adItem.viewMode = 1; //mode, 1 is a admob ad
                                                    items.add(adItem);
                                                }
                                            }


                                        }
                                    }
                                }

                            }
                            catch(JSONException e)
                            {
                                // A malformed item stops the loop. Items already added stay in the
                                // list, and the finally block still runs onLoadFinished.
                                e.printStackTrace();
                            }
                            finally
                            {
                                onLoadFinished();
                            }

                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public final void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();

                        // itemCount is left from the previous load, so hasMore keeps its earlier
                        // value. After a full 20-item page, a failed next page leaves hasMore true
                        // and scrolling retries it.
                        if(isAdded())
                        {
                            if(getActivity() == null)
                            {
                                return;
                            }

                        /*
                        the request failed, force load finish
                         */
                            onLoadFinished();
                        }
                    }
                }

        ){
            @Override
            protected final Map<String, String> getParams()
            {
                Log.i("TAG","accountId: " + Long.toString(App.getInstance().accountId));
                Log.i("TAG","itemId: " + Integer.toString(lastItemId));

                // lastItemId is read when the body is built at send time, so setting it to 0 just
                // before loadItems fetches from the top. The language parameter is always en.
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("itemId", Integer.toString(lastItemId));
                params.put("language", "en");

                return params;
            }

        };


        // Queued on the app-wide queue. The listeners run later, possibly after the view is gone,
        // which is why they check isAdded.
        App.getInstance().addToRequestQueue(jsonObjReq);
    }

    public final void onLoadFinished()
    {
        // Exactly 20 is taken as a full page, meaning more may follow. For example, 20 gives
        // hasMore true, while 19, 0 or any count above 20 give false.
        if(itemCount == 20)
        {
            hasMore = true;
        }
        else
        {
            hasMore = false;
        }

        // The response changes the shared list directly, so only this call makes those changes
        // visible.
        adapter.notifyDataSetChanged();

        if(adapter.getItemCount() == 0)
        {
            // The empty message is set only while the fragment is visible; otherwise the message
            // view keeps its previous state.
            if(isVisible())
            {
                showMessage(getText(R.string.label_empty_post_list).toString());
            }
        }
        else
        {
            hideMessage();
        }


        // Both the response and the error path end here, and this is the only place loadingMore is
        // cleared. A load that skipped this would block all further paging.
        loadingMore = false;

        if(refreshLayout != null)
        {
            refreshLayout.setRefreshing(false);
        }
    }

    public final void hideMessage()
    {
        messageView.setVisibility(View.GONE);
    }

    /*
    The {@link SwipeRefreshLayout} should use this listener to be notified when the user performs
    a swipe down refresh gesture to trigger a refresh.
    */
    @Override
    public final void onRefresh()
    {
    /*
        check if there is network
         */
        if(App.getInstance().isNetworkAvailable())
        {
            // Resetting the cursor makes the request fetch from the newest item. The list itself
            // is cleared only when the response arrives.
            lastItemId = 0;
            loadItems();
        }
        else
        {
            if(refreshLayout != null)
            {
                // Without network, the spinner the gesture started is stopped and the list is left
                // as it is.
                refreshLayout.setRefreshing(false);
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 comes from the ask-question click below. A successful result with data
        // reloads the stream from the top.
        if(requestCode == 11)
        { // new question
            Activity activity = getActivity();
            if(resultCode == activity.RESULT_OK && data != null )
            {
                lastItemId = 0;
                loadItems();
            }
        }

        // Code 10 comes from the edit action. The position extra is the one put into that Intent
        // (0 if absent), and the item there is updated in place with the returned text and image
        // URL.
        if(requestCode == 10)
        { // edit
            Activity activity = getActivity();
            if(resultCode == activity.RESULT_OK )
            {
                /*
                get the post from the position and update with data received
                 */
                int position = data.getIntExtra("position",0);
                FeedItem item = items.get(position);
                item.post = data.getStringExtra("post");
                item.imgUrl = data.getStringExtra("imgUrl");

                adapter.notifyDataSetChanged();

            }
        }

        // Code 12: the item at the returned position is marked and its markCount is raised by one,
        // for example from 4 to 5.
        if(requestCode == 12)
        {
            Activity activity = getActivity();
            if(resultCode == activity.RESULT_OK )
            {
                int position = data.getIntExtra("position",0);
                FeedItem item = items.get(position);
                item.marked = true;
                item.markCount++;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public final void onDetach() {
        super.onDetach();

    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays 0 on a fresh start, so the first load asks for the newest items.
        int savedLastItemId = 0;

        if(savedInstanceState != null) //was restored
        {
            // The list comes back from the parcelables saved under this key, and a new adapter is
            // built over it. getActivity is available here because onCreate runs after attach.
            items = savedInstanceState.getParcelableArrayList("State Adapter Data");
            adapter = new ItemAdapter(getActivity(), items, true);

            // Any save writes true, so every restored instance skips the initial request in
            // onCreateView.
            restored = savedInstanceState.getBoolean("restore");
            savedLastItemId = savedInstanceState.getInt("itemId");
            hasMore = savedInstanceState.getBoolean("hasMore");
        }
        else
        {
            items = new ArrayList<FeedItem>();
            adapter = new ItemAdapter(getActivity(), items, true);
            restored = false;
        }

        lastItemId = savedLastItemId;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_qna, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container_items);
        if(refreshLayout != null)
        {
            refreshLayout.setOnRefreshListener(this);
        }

        messageView = (TextView) view.findViewById(R.id.message);

        // The field initializer already asked App for the loader; this fetches it again only if
        // that returned null.
        if(imageLoader == null) imageLoader = App.getInstance().getImageLoader();

        profilePhoto = (ImageView) view.findViewById(R.id.profilePhoto);
        askQuestionView = (TextView) view.findViewById(R.id.ask_question_textview);
        // Logged-out users (accountId 0) get a login prompt instead of the new-question screen. A
        // finished question comes back to onActivityResult as code 11.
        askQuestionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                if(App.getInstance().accountId != 0) {
                    Intent intent = new Intent(v.getContext(), NewQuestionActivity.class);
                    startActivityForResult(intent, 11);
                }else{
                    Alerts.showLoginAlert(getActivity(),getString(R.string.login_alert_ask_question));

                }

            }
        });


        // Logged-out users keep the layout's photo and get no click handler on it.
        if(App.getInstance().accountId != 0) {

            // With a small remote photo URL, the standard listener shows the default photo while
            // loading and on error.
            if (App.getInstance().getLowPhotoUrl() != null &&
                    App.getInstance().getLowPhotoUrl().length() > 0) {
                // The standard listener is wrapped instead of being passed directly, so the loaded
                // bitmap can also be saved.
                final ImageLoader.ImageListener shown = ImageLoader.getImageListener(profilePhoto,
                        R.drawable.profile_default_photo,
                        R.drawable.profile_default_photo);
                imageLoader.get(App.getInstance().getLowPhotoUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // ImageLoader can call onResponse first with no bitmap, when the
                        // placeholder is set, and again once the image arrives.
                        shown.onResponse(response, isImmediate);
                        // Only the loaded photo is saved as the local photo, never the placeholder.
                        if (response.getBitmap() != null) {
                            Bitmap imageBitmap = response.getBitmap();

                            // The bitmap is written to storage and its path recorded in App, so
                            // the branch below can show it when no URL is available.
                            profilePhotoPath = App.getInstance().saveProfilePhoto(imageBitmap);
                            App.getInstance().saveLocalPhoto(profilePhotoPath);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        shown.onErrorResponse(error);
                    }
                });
            } else {
                // Without a URL, the path saved earlier is tried. An empty or missing path falls
                // back to the default drawable.
                profilePhotoPath = App.getInstance().loadLocalPhoto();

                if(profilePhotoPath != null && profilePhotoPath.length() > 0) {
                    Bitmap imageBitmap = App.loadProfileBitmap(profilePhotoPath);
                    profilePhoto.setImageBitmap(imageBitmap);
                }else{
                    profilePhoto.setImageResource(R.drawable.profile_default_photo); // set the default image to the profile
                }
            }

            /*
            setup onclick listener for the image
            */
            profilePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the current user's own profile by passing accountId as profileId.
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    intent.putExtra("profileId", App.getInstance().accountId);
                    getContext().startActivity(intent);

                }
            });
        }

        itemList = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Reassigned on every onCreateView, so a recreated view replaces the listener that
        // referred to the old one.
        adapter.menuListener = new ItemAdapter.ItemActionListener()
        {
            @Override
            public final void onItemAction(FeedItem objItem, int id, int position)
            {

                switch(id)
                {
                    case R.id.action_edit :
                        /*
                        start editing activity
                        send the content by extras
                         */

                        //get the post to edit from the position
                        FeedItem item = items.get(position);

                        //start the activity

                        Intent editPost = new Intent(getActivity(), EditItemActivity.class);
                        // The position travels in the extras so onActivityResult code 10 can find
                        // the item to update.
                        editPost.putExtra("position", position);

                        editPost.putExtra("postId", item.id);
                        editPost.putExtra("post", item.post);
                        editPost.putExtra("imgUrl", item.imgUrl);

                        editPost.putExtra("qna", true);

                        startActivityForResult(editPost, 10);

                        break;
                    case R.id.action_remove : //remove option
                    /*
                    show dialog options
                     */
                        android.app.FragmentManager fm = getActivity().getFragmentManager();
                        // DeletePostDialog gets only the list position, not the item id.
                        DeletePostDialog dialog = new DeletePostDialog();
                        Bundle args = new Bundle();
                        args.putInt("position", position);
                        dialog.setArguments(args);
                        dialog.show(fm, "alert_dialog_post_delete");

                        break;
                    case R.id.action_report:

                        // Logged-out users get a login prompt. Otherwise the report dialog opens
                        // for this position with reason 0.
                        if(App.getInstance().accountId != 0){
                            android.app.FragmentManager fm2 = getActivity().getFragmentManager();
                            PostReportDialog dialog2 = new PostReportDialog();
                            Bundle args2 = new Bundle();
                            args2.putInt("position", position);
                            args2.putInt("reason", 0);
                            dialog2.setArguments(args2);
                            dialog2.show(fm2, "alert_dialog_post_report");
                        }else{
                            Alerts.showLoginAlert(getContext(),getString(R.string.login_alert_report2));

                        }

                        break;
                    case R.id.action_share:

                        FeedItem sharingItem = items.get(position);

                        // ShareHelper receives the whole item taken from the list at that
                        // position.
                        ShareHelper share = new ShareHelper(getActivity());
                        share.shareItem(sharingItem);


                        break;
                    case R.id.action_repost:
                        // A repost dialog opens only when the current user is neither the author
                        // nor the original author. In either of those cases a toast refuses the
                        // repost.
                        if(objItem.authorId != App.getInstance().accountId) {

                            if(objItem.originalAuthorId != App.getInstance().accountId) {
                                    /*
                                    show dialog options
                                     */
                                android.app.FragmentManager repostDialog = getActivity().getFragmentManager();
                                QuestionDeleteDialog dialog3 = new QuestionDeleteDialog();
                                Bundle actions = new Bundle();
                                actions.putInt("position", position);
                                dialog3.setArguments(actions);
                                dialog3.show(repostDialog, "alert_repost_action");
                            }else{
                                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_not_make_repost), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getActivity(), getActivity().getString(R.string.msg_not_make_repost), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // A one-column grid, so items lay out like a vertical list. The scroll listener reads its
        // positions.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        itemList.setLayoutManager(layoutManager);
        itemList.setAdapter(adapter);
        itemList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // States above SCROLL_STATE_IDLE are dragging and settling, so the end check runs
                // when a scroll starts or flings, not when it stops.
                if(newState > RecyclerView.SCROLL_STATE_IDLE)
                { //if on scroll
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisible = layoutManager.findFirstVisibleItemPosition();

                    // The next page loads when the last visible position reaches the end. For
                    // example, first visible 15 with 6 children and 21 in total gives 21 >= 21.
                    // loadingMore, hasMore and the refresh check keep it from starting a second
                    // load or paging during a refresh.
                    if(!loadingMore &&
                            (firstVisible + visibleCount) >= totalCount &&
                            hasMore && !refreshLayout.isRefreshing()) {
                        loadingMore = true;
                        loadItems();
                    }
                }

            }
        });


        /*
        setup message text view,
        if for some reason the data can't be loaded, be sure to inform the user
         */
        if(adapter.getItemCount() == 0)
        {
            // A restored instance with saved items hides the message here, since no load will
            // follow.
            showMessage(getText(R.string.label_empty_post_list).toString());
        }
        else
        {
            hideMessage();
        }

        /*
         Check if it was restored
         */
        if(!restored)
        {
            // On a fresh start, the loading text replaces the empty-list message until
            // onLoadFinished shows or hides it.
            showMessage(getText(R.string.msg_loading_2).toString());
            loadItems();

        }

        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);

        /*
        mark the data as restored so no new request is made
        unless the user forces a refresh
         */
        bundle.putBoolean("restore", true);

        /*
        save the items
         */
        bundle.putInt("itemId", lastItemId);
        bundle.putBoolean("hasMore", hasMore);
        // putParcelableArrayList requires FeedItem to be Parcelable. Together with itemId and
        // hasMore, the saved list lets a restored fragment page on from where it was.
        bundle.putParcelableArrayList("State Adapter Data", items);
    }
}
