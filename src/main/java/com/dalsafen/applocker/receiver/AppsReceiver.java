/*
 * Keeps the app lists in step with package installs and removals. The full list ("AllAppsKey") and
 * the selected list ("SelectedApp") are loaded from AppUtils storage. The matching entry is added
 * or removed, the database row is inserted or deleted through AppDataManager, and the lists are
 * saved back. After that it raises the application's appsModified flag and sends two local
 * broadcasts so open screens can refresh. Broadcasts for this app itself or without a package name
 * are ignored. Add and remove broadcasts that are part of an update change no data but still
 * trigger the broadcasts.
 */
package com.dalsafen.applocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.AppDataManager;
import app.data.AppEntry;
import app.data.AppInfo;
import app.util.AppUtils;
import app.util.SettingsSection;

import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.RateUsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsReceiver extends BroadcastReceiver {

    /**
     * Utility method to extract package name from the intent
     *
     * @param intent Intent of type android.intent.action.PACKAGE_REMOVED or android.intent.action.PACKAGE_ADDED
     * @return Package name of the corresponding application
     */
    public static String packageNameOf(Intent intent) {
        // Package broadcasts carry a package: URI, so the scheme-specific part is the bare package
        // name. An intent without data yields null, which onReceive treats like an empty name.
        Uri uri = intent.getData();
        return (uri != null) ? uri.getSchemeSpecificPart() : null;
    }

    /**
     * Returns true only when AppUtils reports that neither the usage-stats permission nor the
     * overlay permission is still needed.
     */
    public final boolean shouldShowRateUs(Context context) {
        if (AppUtils.needsUsageStatsPermission(context) || AppUtils.needsOverlayPermission(context))
            return false;
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppUtils.writeLog("AppsReceiver on receive " + intent.getAction());

        String packageName = packageNameOf(intent);
        // Empty names and events about this app itself end the call before any stored list is read
        // or changed.
        if (TextUtils.isEmpty(packageName) || context.getPackageName().equals(packageName)) {
            return;
        }
        try {

            // If loading the full list throws, the outer catch takes over and skips every save and
            // both broadcasts.
            List<AppEntry> appList = (List<AppEntry>) AppUtils.loadObject("AllAppsKey", context);

            List<AppEntry> selectedApps = null;
            // The selected list is loaded in its own try, so a failure only leaves it null and
            // processing continues.
            try {
                selectedApps = (List<AppEntry>) AppUtils.loadObject("SelectedApp", context);
            } catch (Throwable e) {
                e.printStackTrace();
            }


            // A removal that is part of an update (EXTRA_REPLACING true) skips this branch, so the
            // app stays in both lists and in the database.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // app removed

                if (appList == null) {
                    appList = new ArrayList<>();
                }

                AppEntry appEntry = new AppEntry();
                appEntry.setPackageName(packageName);
                int selectedIndex = -1;
                if (selectedApps != null && selectedApps.size() > 0) {
                    // check in that selected list
                    appEntry.setLocked(true);
                    selectedIndex = selectedApps.indexOf(appEntry);
                    if (selectedIndex != -1) {
                        selectedApps.remove(selectedIndex);
                    }
                }

                if (selectedIndex == -1) {
                    appEntry.setLocked(false);
                }

                // A missing entry (index -1) leaves the full list as it is, but the database row
                // is still deleted below.
                int appIndex = appList.indexOf(appEntry);
                if (appIndex != -1) {
                    appList.remove(appIndex);
                }
                // Delete app from DB
                new AppDataManager(context).deleteApp(packageName);

                AppUtils.saveObject(context, "AllAppsKey", appList);
                // selectedApps may still be null here and is saved as loaded.
                AppUtils.saveObject(context, "SelectedApp", selectedApps);

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

                // app added
                PackageManager packageManager = context.getPackageManager();
                // If the package is already gone, getApplicationInfo throws NameNotFoundException.
                // The outer catch then skips the database insert, the list update and the
                // broadcasts.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                        0);
                AppInfo appInfo = new AppInfo();
                appInfo.setPackageName(packageName);
                appInfo.setLocked(false);
                appInfo.setAppName("" + packageManager.getApplicationLabel(applicationInfo));
                // check for system or user app
                appInfo.setDescription((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        ? "System Application" : "Third Party Application");

                // Only these two package names get the SECURITY category; every other new app
                // keeps AppInfo's default.
                if (appInfo.getPackageName().equals("com.android.settings") ||
                        appInfo.getPackageName().equals("com.android.vending"))
                    appInfo.setCategory(SettingsSection.SECURITY);
                // insert app to DB
                new AppDataManager(context).insertApp(appInfo, null);

                // update list
                if (appList == null) {
                    appList = new ArrayList<>();
                }

                AppEntry appEntry = new AppEntry();
                appEntry.setPackageName(packageName);
                appEntry.setLocked(false);
                appEntry.setAppName("" + packageManager.getApplicationLabel(applicationInfo));
                // check for system or user app
                appEntry.setDescription(
                        (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                                ? "Third Party Application" : "System Application");

                // The entry is appended without a duplicate check. The whole list is then
                // re-sorted with the case-sensitive String.compareTo, so for example "Zeta" sorts
                // before "alpha".
                appList.add(appEntry);

                Collections.sort(appList, new Comparator<AppEntry>() {

                    @Override
                    public int compare(AppEntry app1, AppEntry app2) {
                        return app1.getAppName().compareTo(app2.getAppName());
                    }
                });

                AppUtils.saveObject(context, "AllAppsKey", appList);

                // A receiver context needs FLAG_ACTIVITY_NEW_TASK to start an activity. The dialog
                // gets the new app's label and package name as extras.
                if (shouldShowRateUs(context))
                    // Show Rate us dialog
                    context.startActivity(new Intent(context, RateUsDialog.class)
                            .putExtra("app_name", appEntry.getAppName())
                            .putExtra("pkg_name", appEntry.getPackageName())
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }
            // Also reached for replacing broadcasts that changed nothing, so listeners are
            // notified then too.
            UILApplication.getInstance().appsModified = true;
            // Update Current running activity
            LocalBroadcastManager.getInstance(UILApplication.getInstance()).sendBroadcast(new Intent("ADDORREMOVEAPPS"));
            // This second local broadcast, with its own action, goes through the receiver
            // context's manager, so listeners registered for either action hear about the change.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));

        } catch (Throwable e) {
            // Failures are only printed and earlier steps are not undone. For example, a database
            // delete that succeeded stays in place even if saving the lists afterwards throws.
            e.printStackTrace();
        }

    }
}
