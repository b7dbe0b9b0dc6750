/*
 * Hosts a HashtagFragment and answers the item-option, report and delete dialogs on its behalf.
 * Each callback casts currentFragment to HashtagFragment and looks up the post by the position it
 * was given in that fragment's posts list. A fresh start titles the bar with the "hashtag" intent
 * extra, or with a default title when the extra is absent. Across recreation, the fragment is
 * stored under "currentFragment" with the fragment manager, and "restore" is set to true.
 */
package com.almetix.app;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.almetix.app.app.App;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.DeletePostDialog;
import com.almetix.app.dialog.ItemOptionsDialog;
import com.almetix.app.dialog.PostReportDialog;
import com.almetix.app.dialog.QuestionDeleteDialog;
import com.almetix.app.dialog.ReportOptionsDialog;
import com.almetix.app.loading.BaseLoadingActivity;
import com.almetix.app.util.ShareHelper;

public class HashtagsActivity extends BaseLoadingActivity
        implements ItemOptionsDialog.ItemOptionsListener,
        ReportOptionsDialog.ReportOptionsListener,
        DeletePostDialog.DeletePostListener,
        PostReportDialog.PostReportListener,
        QuestionDeleteDialog.QuestionDeleteListener {

    Toolbar toolbar;
    Boolean isRestored = false;
    android.support.v4.app.Fragment currentFragment;

    @Override
    public final void onReportReason(int position, int reason) {

        // Assumes the hosted fragment is the HashtagFragment created or restored in onCreate.
        HashtagFragment fragment = (HashtagFragment) currentFragment;

        FeedItem item = fragment.posts.get(position);
        // Reports are sent only when online; otherwise only a short error toast appears.
        if (App.getInstance().isNetworkAvailable()) {
            ShareHelper shareLoader = new ShareHelper(fragment.getActivity());
            shareLoader.report(item.id, reason);
        } else {
            Toast.makeText(fragment.getActivity(), fragment.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onRemove(int position) {

        HashtagFragment fragment = (HashtagFragment) currentFragment;
        FragmentManager manager = fragment.getActivity().getFragmentManager();
        DeletePostDialog alertDialog = new DeletePostDialog();
        Bundle bundle = new Bundle();
        // The dialog receives the position through its arguments so the later delete callback can
        // find the same post.
        bundle.putInt("position", position);
        alertDialog.setArguments(bundle);
        alertDialog.show(manager, "alert_dialog_post_delete");
    }

    @Override
    public final void onPostClick(int position) {

        final HashtagFragment fragment = (HashtagFragment) currentFragment;

        FeedItem item = fragment.posts.get(position);

        long post = item.id;
        if (item.likeId != 0) {
            long like = item.likeId;
        }
    }

    @Override
    public final void onEdit(int position) {
        HashtagFragment fragment = (HashtagFragment) currentFragment;

        FeedItem item = fragment.posts.get(position);

        Intent intent = new Intent(fragment.getActivity(), EditItemActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("postId", item.id);
        intent.putExtra("post", item.post);
        intent.putExtra("imgUrl", item.imgUrl);
        // Starting from the fragment with request code 10 delivers the edit result to the
        // fragment's own onActivityResult.
        fragment.startActivityForResult(intent, 10);
    }

    @Override
    public final void onDelete(int position) {

        HashtagFragment fragment = (HashtagFragment) currentFragment;

        // The item is read before removal so its id is still available for the server delete
        // below.
        FeedItem item = fragment.posts.get(position);

        // The local list changes first whatever the network state; when offline, the post is
        // removed from view but no delete request is made.
        fragment.posts.remove(position);
        fragment.adapter.notifyDataSetChanged();
        // An empty list shows the empty-list message in place of the posts; any remaining item
        // hides it.
        if (fragment.postList.getAdapter().getCount() == 0)
            fragment.showMessage(fragment.getText(R.string.label_empty_list).toString());
        else
            fragment.hideMessage();


        if (App.getInstance().isNetworkAvailable()) {
            ShareHelper shareLoader = new ShareHelper(fragment.getActivity());
            shareLoader.deletePost(item.id);
        } else {
            Toast.makeText(fragment.getActivity(), fragment.getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onShare(int position) {

        HashtagFragment fragment = (HashtagFragment) currentFragment;

        FeedItem item = fragment.posts.get(position);

        ShareHelper shareLoader = new ShareHelper(fragment.getActivity());
        shareLoader.share(item);
    }

    @Override
    public final void onCopyUrl(int position) {
        HashtagFragment fragment = (HashtagFragment) currentFragment;
        FeedItem item = fragment.posts.get(position);

        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("post url", item.getUrl());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(fragment.getActivity(), fragment.getText(R.string.msg_post_link_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onReport(int position) {
        HashtagFragment fragment = (HashtagFragment) currentFragment;
        // An accountId of 0 is treated as signed out, so the user gets a login prompt instead of
        // the report dialog.
        if (App.getInstance().accountId != 0) {
            FragmentManager fragmentManager = fragment.getActivity().getFragmentManager();
            PostReportDialog alertDialog = new PostReportDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            // The dialog starts with reason 0, and the chosen reason comes back through
            // onReportReason.
            bundle.putInt("reason", 0);
            alertDialog.setArguments(bundle);
            alertDialog.show(fragmentManager, "alert_dialog_post_report");
        } else {
            Alerts.showLoginAlert(fragment.getContext(), fragment.getString(R.string.login_alert_report2));
        }
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtags);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Savedstate present means recreation: the fragment comes back from the manager and the
        // title is not set here.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            isRestored = savedInstanceState.getBoolean("restore");
        } else {
            String hashtag = getIntent().getStringExtra("hashtag");
            currentFragment = new HashtagFragment();
            if (hashtag != null) {
                getSupportActionBar().setTitle(hashtag);
            } else {
                getSupportActionBar().setTitle(R.string.title_activity_hashtags);
            }
            isRestored = false;

        }
        // Replace puts the fresh or restored fragment into container_body, the same slot in both
        // cases.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, currentFragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Up arrow simply finishes the activity, just as Back does.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);
        outState.putBoolean("restore", true);
        // putFragment needs a fragment attached to this manager, so a fragment that is not added
        // is skipped.
        if (currentFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "currentFragment", currentFragment);

    }

}
