/*
 * The home screen. The navigation drawer calls onItemSelected with a row number. That either puts
 * a fragment into container_body and sets the title, or starts another activity; row 11 signs out
 * instead. The same activity answers the item dialogs opened from the question lists. It acts by
 * list position on whichever of QnaFragment or MyQuestionsFragment is in container_body, and
 * onResult offers an update.
 */
package com.almetix.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.almetix.app.app.App;
import com.almetix.app.app.AppHelper;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.DeletePostDialog;
import com.almetix.app.dialog.ItemOptionsDialog;
import com.almetix.app.dialog.PostReportDialog;
import com.almetix.app.dialog.QuestionDeleteDialog;
import com.almetix.app.dialog.ReportOptionsDialog;
import com.almetix.app.util.ShareHelper;

import java.util.ArrayList;

/**
 * Home screen: a toolbar, the navigation drawer and the screen of the chosen drawer row. Row 0 is
 * the account header; rows 1.. follow R.array.navDrawerItems.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.DrawerItemListener, AppHelper.StringCallback,
        ItemOptionsDialog.ItemOptionsListener, ReportOptionsDialog.ReportOptionsListener, DeletePostDialog.DeletePostListener,
        PostReportDialog.PostReportListener, QuestionDeleteDialog.QuestionDeleteListener {

    FragmentDrawer drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer is a platform fragment, so it is found through getFragmentManager() and not
        // through the support manager.
        drawerFragment = (FragmentDrawer) getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar, this);

        AppHelper.AppContextHolder holder = AppHelper.createHolder(this);
        holder.activity = this;
        holder.check();

        // Only a signed-in account, one whose id is not 0, is authorized on start.
        if (App.getInstance().accountId != 0) {
            App.getInstance().authorize();
        }

        // Only on first creation, opens row 1, the blog. A recreated activity keeps the fragment
        // that the manager restored.
        if (savedInstanceState == null) {
            onItemSelected(1);
        }
    }

    @Override
    public void onItemSelected(int position) {
        Fragment fragment = null;

        // Rows 1–6 swap the fragment in container_body. Rows 7–10 start their own activities and
        // leave the screen and title as they were. Any other number does nothing.
        switch (position) {
            case 1:
                fragment = new BlogFragment();
                break;
            case 2:
                fragment = new QnaFragment();
                break;
            case 3:
                fragment = new MyQuestionsFragment();
                break;
            case 4:
                fragment = new NotificationsFragment();
                break;
            case 5:
                fragment = new DialogsFragment();
                break;
            case 6:
                fragment = new AdvertiseWithUsFragment();
                break;
            case 7:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, PrivacySettingsActivity.class));
                break;
            case 9:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case 10:
                startActivity(new Intent(this, LocationActivity.class));
                break;
            case 11:
                App.getInstance().logoutAccount();
                // Redraws the drawer after signing out.
                drawerFragment.adapter.notifyDataSetChanged();
                break;
        }

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
            // Titles skip the header row, so row 2 gives navTitles[1], the question stream's
            // title.
            setTitle(drawerFragment.navTitles[position - 1]);
        }
    }

    /**
     * The unread notifications count, shown while there are any; a tap opens the notifications.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem badge = menu.findItem(R.id.menu_badge);
        // The count is read each time the menu is built, so a changed count appears only after the
        // menu is rebuilt.
        badge.setTitle(Integer.toString(App.getInstance().notificationsCount));
        badge.setVisible(App.getInstance().notificationsCount > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_badge) {
            // Same as choosing drawer row 4.
            onItemSelected(4);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(final String storeUrl) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(storeUrl)
                .setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the given store address with whichever app handles ACTION_VIEW.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    }
                })
                .show();
    }

    /**
     * The dialogs the question stream and my questions open call back here; they act on the shown
     * fragment's items by position, as HashtagsActivity does for its HashtagFragment.
     */
    QnaFragment shownQna() {
        return (QnaFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    ArrayList<FeedItem> shownItems() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Any fragment other than MyQuestionsFragment is cast to QnaFragment, so these callbacks
        // expect one of the two to be on screen.
        return shown instanceof MyQuestionsFragment ? ((MyQuestionsFragment) shown).items : ((QnaFragment) shown).items;
    }

    void onItemMenu(int menuId, int position) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_body);
        if (shown instanceof MyQuestionsFragment) {
            ((MyQuestionsFragment) shown).onItemAction(menuId, position);
            return;
        }
        QnaFragment fragment = (QnaFragment) shown;
        // In the question stream, the adapter's menu listener gets the item at that position, just
        // as when a row's own menu is used.
        fragment.adapter.menuListener.onItemAction(fragment.items.get(position), menuId, position);
    }

    @Override
    public void onRemove(int position) {
        onItemMenu(R.id.action_remove, position);
    }

    @Override
    public void onEdit(int position) {
        onItemMenu(R.id.action_edit, position);
    }

    @Override
    public void onShare(int position) {
        onItemMenu(R.id.action_share, position);
    }

    @Override
    public void onReport(int position) {
        onItemMenu(R.id.action_report, position);
    }

    @Override
    public void onCopyUrl(int position) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("post url", shownItems().get(position).getUrl()));
        Toast.makeText(this, R.string.msg_post_link_copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDelete(int position) {
        // Removed from the list before any network check, so the row disappears even when the
        // server call is skipped for lack of a connection.
        FeedItem item = shownItems().remove(position);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_body);
        if (shown instanceof MyQuestionsFragment) {
            ((MyQuestionsFragment) shown).finishLoading();
        } else {
            QnaFragment fragment = (QnaFragment) shown;
            fragment.adapter.notifyDataSetChanged();
            if (fragment.adapter.getItemCount() == 0) {
                // Deleting the last item shows the empty-list message.
                fragment.showMessage(getText(R.string.label_empty_post_list).toString());
            }
        }

        if (App.getInstance().isNetworkAvailable()) {
            // The server deletion uses the id of the item just removed.
            new ShareHelper(this).deleteQuestion(item.id);
        } else {
            Toast.makeText(this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReportReason(int position, int reason) {
        if (App.getInstance().isNetworkAvailable()) {
            // Sends the reason number from the report dialog together with the item's id.
            new ShareHelper(this).report(shownItems().get(position).id, reason);
        } else {
            Toast.makeText(this, R.string.msg_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes in the repost dialog: like HashtagsActivity, nothing is sent.
     */
    @Override
    public void onPostClick(int position) {
    }
}
