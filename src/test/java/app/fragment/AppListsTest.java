/*
 * Robolectric tests for HomeActivity's all-apps and locked-apps tabs, the locked count, the search
 * filter, the apps table and icon loading. Each test builds a HomeScreenFixture from extra app
 * labels and locked package names and starts the home screen. It then reads the labels a list
 * shows through shown(). The h1200dp qualifier gives a tall screen, because header() reads rows by
 * child index and only rows that are laid out exist as children. Background work can be paused and
 * run by hand through the fixture's settle and background queue.
 */
package app.fragment;

import static app.fragment.HomeScreenFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppDatabase;
import app.lock.ui.adapter.AppRecyclerAdapter;
import app.util.BitmapCache;
import app.util.SettingsSection;

import com.dalsafen.applocker.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HomeActivity shows the two tabs of apps, the locked count and the search filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppListsTest {

    @Test
    public void homeShowsAllAndLockedTabsWithLockedCountAndSearchFiltersTheVisibleTab() {
        // Adds Notes and Camera to the apps already expected on the list, and locks Settings and
        // Notes.
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera")
                .locked("com.android.settings", "com.example.notes").start();
        HomeFragment2 pages = screen.pages();
        RecyclerView all = screen.allApps().recyclerView;
        RecyclerView locked = screen.lockedApps().recyclerView;

        assertEquals("All apps", tabTitle(pages, 0));
        assertEquals("Locked apps", tabTitle(pages, 1));
        // Recommended apps come first, then general ones; the headers sit on rows 0 and 2.
        assertEquals(Arrays.asList("Play Store", "Settings", "Camera", "Notes"), shown(all));
        assertEquals("Recommended", header(all, 0));
        assertEquals("General", header(all, 2));
        assertEquals(Arrays.asList("Settings", "Notes"), shown(locked));
        // The counter shows the number of locked packages.
        assertEquals("2", screen.lockedCount());

        // A search filters only the visible tab: the all-apps tab shrinks to Notes while the
        // locked tab keeps both entries.
        screen.search("NO");
        assertEquals(Arrays.asList("Notes"), shown(all));
        assertEquals(Arrays.asList("Settings", "Notes"), shown(locked));

        pages.viewPager.setCurrentItem(1);
        // Lets the page switch finish so the next search applies to the locked tab.
        screen.settle();
        screen.search("set");
        assertEquals(Arrays.asList("Settings"), shown(locked));
    }

    @Test
    public void withNothingLockedTheCounterIsHiddenAndTheLockedTabIsEmpty() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes").start();

        // With nothing locked the counter shows an empty string instead of 0.
        assertEquals("", screen.lockedCount());
        assertEquals(Collections.emptyList(), shown(screen.lockedApps().recyclerView));
        assertEquals(View.VISIBLE, screen.lockedApps().noAppsView.getVisibility());
    }

    @Test
    public void searchMatchesAnyPartOfTheNameIgnoringCaseAndAnEmptyQueryRestoresTheList() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera").start();
        RecyclerView all = screen.allApps().recyclerView;

        // "AMER" matches the middle of "Camera" even though the case differs.
        screen.search("AMER");
        assertEquals(Arrays.asList("Camera"), shown(all));
        screen.search("xyz");
        assertEquals(Collections.emptyList(), shown(all));
        // An empty query brings the whole list back in its original order.
        screen.search("");
        assertEquals(Arrays.asList("Play Store", "Settings", "Camera", "Notes"), shown(all));
    }

    @Test
    public void appsTableCountsLockedOrAllRowsAndIsBuiltAgainOnUpgrade() {
        // The fixture is never started; building it is enough to fill the table for these counts.
        new HomeScreenFixture("Notes", "Camera").locked("com.example.notes");
        AppDatabase table = AppDatabase.getInstance();
        assertEquals(1, table.countApps(true));
        // One locked row among four in all.
        assertEquals(4, table.countApps(false));

        // Upgrading from version 1 to 2 leaves the table empty, and it takes new rows afterwards.
        table.onUpgrade(table.getWritableDatabase(), 1, 2);
        assertEquals(0, table.countApps(false));
        table.insertApp(HomeScreenFixture.row("com.example.maps", "Maps", SettingsSection.UNLOCKED_APPS));
        assertEquals(1, table.countApps(false));
    }

    @Test
    public void aLockedCountArrivingAfterHomeIsGoneIsDropped() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes").locked("com.example.notes").start();
        screen.pages().onCancel(); // a toggle asks for the count again
        // Home is destroyed before the count request can finish; the test has no assertions and
        // passes as long as settling afterwards throws nothing.
        screen.controller.pause().stop().destroy();
        screen.settle();
    }

    @Test
    public void reloadsLeaveOneScrollListenerPerTab() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera").locked("com.example.notes").start();
        for (int i = 0; i < 2; i++) {
            // Each broadcast reloads the lists; two reloads would show up as extra onChanged calls
            // if they left extra scroll listeners.
            LocalBroadcastManager.getInstance(screen.app).sendBroadcast(new Intent("GETINSTALLEDAPPS"));
            screen.settle();
        }
        for (RecyclerView list : new RecyclerView[]{screen.allApps().recyclerView, screen.lockedApps().recyclerView}) {
            // A one-element array so the anonymous observer can increment it.
            int[] refreshes = {0};
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    refreshes[0]++;
                }
            });
            list.smoothScrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // One scroll must give exactly one refresh per list.
            assertEquals(1, refreshes[0]);
        }
    }

    @Test
    public void aReboundRowShowsOnlyTheIconOfItsOwnApp() {
        // Clears the shared cache so icons cached by earlier tests cannot be found here.
        BitmapCache.instance = null;
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera").start();
        Bitmap notes = installWithIcon(screen, "com.example.notes");
        Bitmap camera = installWithIcon(screen, "com.example.camera");
        AppRecyclerAdapter adapter = screen.allApps().appListAdapter;
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(screen.allApps().recyclerView, 1);
        ImageView icon = row.itemView.findViewById(R.id.app_icon);

        // rows: Play Store, Settings, Camera, Notes; the row is scrolled from Notes to Camera
        adapter.onBindViewHolder(row, 3);
        adapter.onBindViewHolder(row, 2);
        // Loads are queued in bind order, Notes first; running Camera's before the late Notes load
        // checks that the stale load does not replace the row's current icon.
        Runnable notesLoad = screen.background.poll(), cameraLoad = screen.background.poll();
        cameraLoad.run();
        notesLoad.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(camera, ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // Notes' icon is now cached, so binding shows it at once without another queued load.
        adapter.onBindViewHolder(row, 3); // cached
        assertSame(notes, ((BitmapDrawable) icon.getDrawable()).getBitmap());
        adapter.onBindViewHolder(row, 0); // Play Store: its icon is still loading
        // The row's previous icon is cleared while Play Store's icon waits in the queue.
        assertNull(icon.getDrawable());
    }

    private static Bitmap installWithIcon(HomeScreenFixture screen, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(screen.app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The bitmap is returned so tests can check icon identity with assertSame.
        shadowOf(screen.app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(screen.app.getResources(), icon));
        return icon;
    }

    private static String tabTitle(HomeFragment2 pages, int tab) {
        // Each tab uses a custom view, so the title is read from its tabTitle view.
        return ((TextView) pages.tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.tabTitle)).getText().toString();
    }

    private static String header(RecyclerView list, int row) {
        TextView header = list.getChildAt(row).findViewById(R.id.headerTitle);
        // Fails if the row has no visible header.
        assertTrue(header.getVisibility() == View.VISIBLE);
        return header.getText().toString();
    }
}
