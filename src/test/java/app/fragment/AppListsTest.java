package app.fragment;

import static app.fragment.HomeScreenFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsafen.applocker.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: HomeActivity shows the two tabs of apps, the locked count and the search filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppListsTest {

    @Test
    public void homeShowsAllAndLockedTabsWithLockedCountAndSearchFiltersTheVisibleTab() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera")
                .locked("com.android.settings", "com.example.notes").start();
        HomeFragment2 pages = screen.pages();
        RecyclerView all = screen.allApps().recyclerView;
        RecyclerView locked = screen.lockedApps().recyclerView;

        assertEquals("All apps", tabTitle(pages, 0));
        assertEquals("Locked apps", tabTitle(pages, 1));
        assertEquals(Arrays.asList("Play Store", "Settings", "Camera", "Notes"), shown(all));
        assertEquals("Recommended", header(all, 0));
        assertEquals("General", header(all, 2));
        assertEquals(Arrays.asList("Settings", "Notes"), shown(locked));
        assertEquals("2", screen.lockedCount());

        screen.search("NO");
        assertEquals(Arrays.asList("Notes"), shown(all));
        assertEquals(Arrays.asList("Settings", "Notes"), shown(locked));

        pages.viewPager.setCurrentItem(1);
        screen.settle();
        screen.search("set");
        assertEquals(Arrays.asList("Settings"), shown(locked));
    }

    @Test
    public void withNothingLockedTheCounterIsHiddenAndTheLockedTabIsEmpty() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes").start();

        assertEquals("", screen.lockedCount());
        assertEquals(Collections.emptyList(), shown(screen.lockedApps().recyclerView));
        assertEquals(View.VISIBLE, screen.lockedApps().noAppsView.getVisibility());
    }

    @Test
    public void searchMatchesAnyPartOfTheNameIgnoringCaseAndAnEmptyQueryRestoresTheList() {
        HomeScreenFixture screen = new HomeScreenFixture("Notes", "Camera").start();
        RecyclerView all = screen.allApps().recyclerView;

        screen.search("AMER");
        assertEquals(Arrays.asList("Camera"), shown(all));
        screen.search("xyz");
        assertEquals(Collections.emptyList(), shown(all));
        screen.search("");
        assertEquals(Arrays.asList("Play Store", "Settings", "Camera", "Notes"), shown(all));
    }

    private static String tabTitle(HomeFragment2 pages, int tab) {
        return ((TextView) pages.tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.tabTitle)).getText().toString();
    }

    private static String header(RecyclerView list, int row) {
        TextView header = list.getChildAt(row).findViewById(R.id.headerTitle);
        assertTrue(header.getVisibility() == View.VISIBLE);
        return header.getText().toString();
    }
}
