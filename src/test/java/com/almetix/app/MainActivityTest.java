/*
 * Drives MainActivity under Robolectric on a 360x640 dp extra-high-density screen, with ApiServer
 * started once for the whole class. Each test builds a fresh activity with setup(), which creates,
 * starts and resumes it and runs the first layout. The tests then check the drawer, the fragment
 * in container_body, the action-bar title or the update dialog. tapDrawerRow turns a drawer
 * position into a real touch sequence. The download check calls DownloadService's handler
 * directly, with no activity involved.
 */
package com.almetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.almetix.app.service.DownloadService;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @BeforeClass
    public static void startServers() {
        ApiServer.start();
    }

    /** The program's start: App, then MainActivity; its window is written to target/screens/main.png. */
    @Test
    public void startsWithDrawerAndFirstScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        String[] rows = activity.getResources().getStringArray(R.array.navDrawerItems);

        // The adapter has one more item than the string array because position 0 is the header, so
        // an array of 7 entries gives 8 items.
        assertEquals(rows.length + 1, drawerList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drawer_header_bottom).getVisibility());
        // getLatestDialog is null only if no dialog of any kind was shown during setup, so any
        // dialog fails this check, not just an update prompt.
        assertNull("no update asked for on version 1.4.1", ShadowDialog.getLatestDialog());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof BlogFragment);
        assertEquals(rows[0], activity.getSupportActionBar().getTitle());

        View decor = activity.getWindow().getDecorView();
        // The xhdpi qualifier scales by 2, so the 360x640 dp window gives a 720x1280 pixel bitmap.
        // This relies on setup() having laid out the decor, since createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }

    @Test
    public void tappingARowShowsItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] rows = activity.getResources().getStringArray(R.array.navDrawerItems);
        // Adapter position 6 is the sixth drawer entry because the header takes position 0, which
        // is why the title is compared with rows[5].
        tapDrawerRow(activity, 6);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body)
                instanceof AdvertiseWithUsFragment);
        assertEquals(rows[5], activity.getSupportActionBar().getTitle());
    }

    @Test
    public void anotherVersionIsAskedToUpdate() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.almetix.app").versionName = "1.3.0";
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.almetix.app",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFailedDownloadIsNotReportedComplete() {
        List<Integer> progress = new ArrayList<>();
        // A ResultReceiver built with a null Handler calls onReceiveResult directly on the sending
        // thread, so any progress sent during the call below is already in the list when it is
        // checked.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                progress.add(data.getInt("progress"));
            }
        };
        Intent intent = new Intent().putExtra("url", "not a url").putExtra("receiver", receiver);
        // onHandleIntent is protected, so it is called by reflection on a bare instance. It runs
        // synchronously and never starts the service.
        ReflectionHelpers.callInstanceMethod(new DownloadService(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
        assertTrue(progress.isEmpty());
    }

    /** Taps drawer row n (0 is the header) the way a finger does: down, then up, on that row. */
    static void tapDrawerRow(MainActivity activity, int position) {
        RecyclerView drawerList = (RecyclerView) activity.findViewById(R.id.drawerList);
        // scrollToPosition only records the target. The measure and layout that follow make
        // RecyclerView bind the row now; without them findViewHolderForAdapterPosition can return
        // null.
        drawerList.scrollToPosition(position);
        drawerList.measure(View.MeasureSpec.makeMeasureSpec(drawerList.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(drawerList.getHeight(), View.MeasureSpec.EXACTLY));
        drawerList.layout(drawerList.getLeft(), drawerList.getTop(), drawerList.getRight(), drawerList.getBottom());
        View row = drawerList.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawerList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share one down time and the up comes 50 ms later, well under the long-press
        // timeout, so the list sees a tap.
        drawerList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click's work, such as the fragment transaction, is posted to the main looper and
        // runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
