/*
 * Runs each AppDatabase operation on a background thread, creating a new AsyncTask for every call
 * so that callers on the main thread never block on SQLite. Each public method passes its inputs
 * to a task through the task's constructor or its execute arguments, and the task reaches the
 * database through the AppDatabase singleton. Results come back in onPostExecute on the main
 * thread, where an optional callback is invoked if it is not null. Deletes and lock updates take
 * no callback, so callers are never told when those finish.
 */
package app.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.callback.IntCallback;
import app.util.SettingsSection;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppDataManager {


    /**
     * The context is not kept, because every task uses AppDatabase.getInstance(), which supplies
     * its own application context.
     */
    public AppDataManager(Context context) {

    }

    public void deleteApp(String pkg) {
        new DeleteAppTask().execute(pkg);
    }

    public void loadApps(boolean isLocked, AppsLoadedCallback callback) {
        new LoadAppsTask(isLocked, callback).execute();
    }

    /**
     * The flag travels as the task's execute argument rather than through the constructor, and
     * CountAppsTask reads it back as isLocked[0].
     */
    public void countApps(boolean isLocked, IntCallback callback) {
        new CountAppsTask(callback).execute(isLocked);
    }

    /**
     * Any existing row for the same package is replaced, because AppDatabase.insertApp deletes
     * that package before inserting.
     */
    public void insertApp(AppInfo info, LongCallback callback) {
        new InsertAppTask(callback).execute(info);
    }

    /**
     * Unlike insertApp, existing rows are not deleted first, so a package that is already stored
     * is not overwritten.
     */
    public void insertApps(List<AppInfo> list, LongCallback callback) {
        new InsertAppsTask(callback).execute(list);
    }

    public void updateLock(String pkg, boolean isLocked) {
        new UpdateLockTask(pkg, isLocked).execute();
    }

    /**
     * Builds the displayed list with SECURITY rows first and UNLOCKED_APPS rows after them, each
     * group sorted by name without regard to case; rows of any other section are left out.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
        public AppsLoadedCallback callback;
        public boolean locked;

        public LoadAppsTask(boolean isLocked, AppsLoadedCallback callback) {
            this.callback = callback;
            this.locked = isLocked;
        }

        @Override
        public List<AppInfo> doInBackground(Void... params) {
            // When locked is true, only rows with IsLock = 1 come back; otherwise both locked and
            // unlocked rows of the section are returned.
            List<AppInfo> allAppsSecurity = AppDatabase.getInstance().queryApps(locked, SettingsSection.SECURITY);

            // Comparing lower-cased names makes the order case-insensitive, and every row needs a
            // non-null AppName for the sort to complete.
            Collections.sort(allAppsSecurity, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    return lhs.getAppName().toLowerCase().compareTo(
                            rhs.getAppName().toLowerCase());
                }
            });

            List<AppInfo> allApps = AppDatabase.getInstance().queryApps(locked, SettingsSection.UNLOCKED_APPS);

            Log.e("unslected secruty", "unslected secruty  " + allApps);

            Collections.sort(allApps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    return lhs.getAppName().toLowerCase().compareTo(
                            rhs.getAppName().toLowerCase());
                }
            });

            // Security entries go first, ahead of the other apps
            for (int i = 0; i < allAppsSecurity.size(); i++) {
                // Inserting at index i shifts the existing entries right while i advances, so the
                // security rows keep their sorted order at the front. For example, security [a, B]
                // and others [c, z] become [a, c, z], then [a, B, c, z].
                allApps.add(i, allAppsSecurity.get(i));
            }
            return allApps;
        }

        @Override
        public void onPostExecute(List<AppInfo> appInfos) {
            super.onPostExecute(appInfos);
            // This runs on the main thread, so the callback may update views directly.
            if (callback != null)
                callback.onAppsLoaded(appInfos);
        }
    }

    /**
     * Takes the package as its execute argument and reads only the first one; there is no
     * callback.
     */
    public class DeleteAppTask extends AsyncTask<String, Void, Void> {


        @Override
        public Void doInBackground(String... pkg) {
            AppDatabase.getInstance().deleteApp(pkg[0]);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public class CountAppsTask extends AsyncTask<Boolean, Void, Integer> {
        public IntCallback callback;

        public CountAppsTask(IntCallback callback) {
            this.callback = callback;
        }

        @Override
        public Integer doInBackground(Boolean... isLocked) {
            // countApps counts rows across every section, not only the two that LoadAppsTask
            // shows.
            return AppDatabase.getInstance().countApps(isLocked[0]);
        }

        @Override
        public void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // The Integer result is unboxed here so it can be passed to IntCallback.
            if (callback != null)
                callback.onResult(count);
        }
    }

    public class InsertAppTask extends AsyncTask<AppInfo, Void, Long> {
        public LongCallback callback;

        public InsertAppTask(LongCallback callback) {
            this.callback = callback;
        }

        @Override
        public Long doInBackground(AppInfo... info) {
            AppDatabase.getInstance().insertApp(info[0]);
            Log.e("inserted", "inserted ");
            // Always returns 0, because AppDatabase.insertApp returns nothing and there is no row
            // id to pass on.
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            // The callback always receives 0 whatever result holds, so it can only signal
            // completion.
            if (callback != null)
                callback.onResult(0);
        }
    }

    public class InsertAppsTask extends AsyncTask<List<AppInfo>, Void, Long> {
        public LongCallback callback;

        public InsertAppsTask(LongCallback callback) {
            this.callback = callback;
        }

        @Override
        public Long doInBackground(List<AppInfo>... lists) {
            try {
                AppDatabase.getInstance().insertApps(lists[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.e("inserted", "inserted ");
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (callback != null)
                callback.onResult(0);
        }
    }

    /**
     * Gets its package and lock state through the constructor and is executed with no arguments,
     * so the info parameter of doInBackground is empty and never read.
     */
    public class UpdateLockTask extends AsyncTask<AppInfo, Void, List<AppInfo>> {

        public String packageName;
        public boolean locked;

        public UpdateLockTask(String packageName, boolean locked) {
            this.packageName = packageName;
            this.locked = locked;
        }

        @Override
        public List<AppInfo> doInBackground(AppInfo... info) {
            // Only the IsLock column changes; if no row has this package, nothing is updated or
            // created.
            AppDatabase.getInstance().updateLock(packageName, locked);
            return null;
        }

        @Override
        public void onPostExecute(List<AppInfo> appInfos) {
            super.onPostExecute(appInfos);
        }
    }
}
