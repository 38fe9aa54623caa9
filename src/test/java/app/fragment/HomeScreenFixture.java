package app.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.data.AppDatabase;
import app.data.AppInfo;
import app.util.Constants;
import app.util.SettingsSection;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The home screen as the user reaches it after the first launch: the Apps table holds Settings and
 * Play Store under the security header and the given other apps, HomeActivity is started, and
 * background tasks run when the test lets time pass.
 */
class HomeScreenFixture {

    final Application app = RuntimeEnvironment.getApplication();
    final Deque<Runnable> background = new ArrayDeque<>();
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    HomeScreenFixture(String... otherApps) {
        AppDatabase.instance = null;
        // The version check reads a closed local port instead of the store.
        Constants.STORE_DETAILS_URL = "http://127.0.0.1:9/store?id=";
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        List<AppInfo> rows = new ArrayList<>();
        rows.add(row("com.android.settings", "Settings", SettingsSection.SECURITY));
        rows.add(row("com.android.vending", "Play Store", SettingsSection.SECURITY));
        for (String name : otherApps)
            rows.add(row("com.example." + name.toLowerCase(), name, SettingsSection.UNLOCKED_APPS));
        AppDatabase.getInstance().insertApps(rows);
    }

    HomeScreenFixture start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        settle();
        return this;
    }

    /** Lets 2 s pass on the main looper, running background tasks as they are queued. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            while (!background.isEmpty()) background.poll().run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The user leaves for a system screen and comes back. */
    void leaveAndReturn() {
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
    }

    /** Marks apps locked in the Apps table before the screen starts. */
    HomeScreenFixture locked(String... packages) {
        for (String pkg : packages) AppDatabase.getInstance().updateLock(pkg, true);
        return this;
    }

    /** Opens the search bar from the toolbar and types the query. */
    void search(String query) {
        shadowOf(home).clickMenuItem(R.id.action_search);
        ((SearchView) home.searchMenuItem.getActionView()).setQuery(query, false);
        settle();
    }

    HomeFragment2 pages() {
        return (HomeFragment2) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    HomeFragment allApps() {
        return (HomeFragment) pages().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
    }

    HomeFragment3 lockedApps() {
        return (HomeFragment3) pages().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment3).findFirst().get();
    }

    /** Names of the rows the tab's list shows, in order (none while the list is hidden). */
    static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_name)).getText().toString());
        return names;
    }

    /** Taps the row that shows this app name. */
    void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView_name)).getText().toString().equals(name)) {
                row.findViewById(R.id.parent).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not shown in " + shown(list));
    }

    /** The locked count on the second tab, "" while it is hidden. */
    String lockedCount() {
        TextView count = pages().tabLayout.getTabAt(1).getCustomView().findViewById(R.id.count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Names of the rows the Apps table holds as locked, sorted. */
    static List<String> lockedInTable() {
        List<String> names = new ArrayList<>();
        for (SettingsSection section : new SettingsSection[]{SettingsSection.SECURITY, SettingsSection.UNLOCKED_APPS})
            for (AppInfo info : AppDatabase.getInstance().queryApps(true, section)) names.add(info.getAppName());
        Collections.sort(names);
        return names;
    }

    static AppInfo row(String pkg, String name, SettingsSection section) {
        AppInfo info = new AppInfo();
        info.setPackageName(pkg);
        info.setAppName(name);
        info.setCategory(section);
        return info;
    }
}
