/*
 * Shows the installed apps in a RecyclerView and lets the user lock or unlock each one, saving the
 * change through AppDataManager and sending a local MODIFY_APPS broadcast. loadApps asks the data
 * manager for the app list, and its callback refills appList in place and calls setupAdapter.
 * setupAdapter builds the adapter on the first load and only refreshes it on later loads.
 * Permission dialog data built here carries a callback that stores a PositionTask, and onResume
 * either runs that toggle or posts the next permission dialog. A shared Handler holds the delayed
 * tasks, which onPause and onResume cancel, and a local receiver reloads the list or drops the
 * remembered toggle.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.ui.adapter.AppListAdapter;
import app.lock.ui.adapter.AppRecyclerAdapter;
import app.dialog.PermissionDialogFragment;
import app.dialog.TitledFragment;
import app.callback.ActionListener;
import app.callback.ItemsCallback;
import app.callback.LockCallback;
import app.data.AppDataManager;
import app.data.AppEntry;
import app.data.AppInfo;
import app.data.AppsLoadedCallback;
import app.data.PermissionDialogData;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.PermissionType;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.ShowViewTransparent;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to the adapters it creates, both as the lock callback and as the items callback.
 */
public class HomeFragment3 extends TitledFragment implements LockCallback, ItemsCallback {
    public ListView listView;
    /**
     * The fragment keeps this list object for its whole life and refills it in place. The adapter
     * is built on appList, and every index passed to toggleLock is looked up in it.
     */
    public List<AppInfo> appList = new ArrayList<>();
    public AppDataManager appLoader;
    public ActionListener callback;
    public AppRecyclerAdapter adapter;
    public TextView emptyView;
    public PermissionDialogFragment actionDialog;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public IntentFilter intentFilter;
    public AppsReceiver2 appsReceiver;
    public TextView noAppsView;
    /**
     * Shared by the delayed permission-dialog task and the delayed transparent-screen task.
     */
    public Handler handler = new Handler();
    /**
     * Set when a usage-permission dialog callback runs, and removed in onResume. If the user comes
     * back within its 500 ms delay, the transparent screen is not started.
     */
    public Runnable pendingUnlockRunnable;
    /**
     * Removed in onPause, so a permission dialog is not shown after the fragment has stopped being
     * in front.
     */
    public Runnable pendingStartRunnable;
    /**
     * Toggle remembered while the user is on a settings screen. It is run or replaced once in
     * onResume and dropped when the lock-screen broadcast arrives.
     */
    public PositionTask pendingPosition;

    public HomeFragment3(String title, ActionListener callback) {
        super(title);
        this.callback = callback;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingStartRunnable != null) {
            handler.removeCallbacks(pendingStartRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("HomeFragment", "from onResume ");
        // Reloads on every resume. The pending toggle below reads appList by index, so it uses
        // whatever entries appList holds at that moment.
        reloadApps();
        if (pendingUnlockRunnable != null) {
            handler.removeCallbacks(pendingUnlockRunnable);
        }
        if (pendingPosition != null) {
            // Checks the permissions again, since the user may be coming back from a settings
            // screen opened by the dialog.
            PermissionType type = AppUtils.getRequiredPermission(getActivity());
            if (type == PermissionType.NONE) {
                // Nothing is missing, so the remembered app is locked, because PositionTask always
                // calls toggleLock(true, position).
                pendingPosition.run();
                pendingPosition = null;
            } else {
                // Something is still missing, so the same position is carried into the next
                // dialog. Its callback stores a fresh PositionTask, and the chain repeats until
                // NONE is returned. For example, an OVERLAY_PERMISSION result posts the "2 of 2"
                // dialog after 300 ms.
                postPermissionDialog(buildPermissionItem(type, pendingPosition.getPosition(pendingPosition)));
                pendingPosition = null;
            }
        }
    }

    // Unregisters the apps receiver registered in onCreateView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appsReceiver);
    }

    /**
     * Posted 500 ms after a usage-permission dialog callback runs. It does nothing if the fragment
     * is no longer attached.
     */
    public class ShowTransparentTask implements Runnable {

        @Override
        public void run() {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NEW_TASK starts the transparent screen in a task of its own. runOnUiThread
                    // makes the start happen on the main thread.
                    startActivity(new Intent(getActivity(), ShowViewTransparent.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
    }




    /**
     * The callback captures position. When it runs, it schedules the transparent screen only for
     * USAGE_PERMISSION, and in every case it records the position for onResume to finish the lock.
     */
    public final void attachLaunchAction(PermissionDialogData data, int position) {
        data.callback = new Runnable() {
            @Override
            public void run() {
                if (data.type == PermissionType.USAGE_PERMISSION) {
                    pendingUnlockRunnable = new ShowTransparentTask();
                    handler.postDelayed(pendingUnlockRunnable, 500);
                }
                pendingPosition = new PositionTask(position);
            }
        };
    }

    public class PositionTask implements Runnable {
        public int position;

        public PositionTask(int position) {
            this.position = position;
        }

        /**
         * Reads the field of the argument, not of this. onResume passes the task itself, so the
         * result is this task's position.
         */
        public int getPosition(PositionTask pendingPosition) {
            return pendingPosition.position;
        }

        @Override
        public void run() {
            toggleLock(true, position);
        }

    }

    /**
     * Shows one PermissionDialogFragment for the given data. It is queued by postPermissionDialog.
     */
    public class ActionDialogTask implements Runnable {

        public PermissionDialogData actionItem;

        public ActionDialogTask(PermissionDialogData item) {
            this.actionItem = item;
        }

        @Override
        public void run() {
            // Skips the dialog while an earlier one is still on screen, so repeated posts do not
            // stack dialogs.
            if (actionDialog != null && actionDialog.isVisible()) {
                return;
            }
            AppUtils.writeLog("start home activity from home fragment run()");
            AppPrefs.setPermissionGranted(true);
            actionDialog = new PermissionDialogFragment(actionItem);
            // The host activity must be an AppCompatActivity for this cast to succeed.
            actionDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "ActionBottomDialog");
        }
    }

    /**
     * Index -1 is ignored. The entry is read right away, but the state change, saving, reload and
     * broadcast happen in run. Run is called at once, except when Settings is being unlocked,
     * where it waits for the warning dialog.
     */
    public final void toggleLock(boolean locked, int position) {
        if (position == -1) {
            return;
        }
        // position must be a valid index into appList at call time.
        final AppInfo app = appList.get(position);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                app.setLocked(locked);
                // Removes the entry itself, not the index captured when toggleLock was called, since
                // the list may have been reloaded while the dialog was open.
                appList.remove(app);
                adapter.notifyDataSetChanged();
                // Marks the app set as changed. The ADDORREMOVEAPPS branch of the receiver reloads
                // only while this flag is set.
                UILApplication.getInstance().appsModified = true;
                if (locked) {
                    // Locking any app may also lock the system Settings entry, once; see
                    // lockSettingsApp.
                    lockSettingsApp(app);
                }
                String msg = locked ? "Locked: " : "Unlocked: ";
                Log.e("package ", " package " + app.getPackageName() + " position  " + position);
                Toast.makeText(getActivity(), msg+app.getAppName(), Toast.LENGTH_SHORT).show();
                // A failure while saving, reloading or broadcasting is only printed. By then the
                // entry is already out of appList and the toast has been shown.
                try {
                    appLoader.updateLock(app.getPackageName(), app.isLocked());
                    callback.onCancel();
                    // Refills appList from the data manager after the saved change.
                    loadApps(false);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
                } catch (Throwable thx) {
                    thx.printStackTrace();
                }
            }
        };
        //runnable for settings dialog
        if (!locked && app.getPackageName().equals("com.android.settings")) {
            // Unlocking Settings happens only if the user picks the unlock button in the warning.
            // The lock button just closes the dialog.
            showUnlockWarning(run);
        } else {
            run.run();
        }
    }


    @Override
    public void onLockChanged(boolean locked, int position) {
        toggleLock(locked, position);
    }


    /**
     * Ignores prefix and items and decides only from the full appList. For example, a search that
     * matches nothing still keeps the list visible while appList has entries.
     */
    @Override
    public void onItems(CharSequence prefix, List<AppInfo> items) {
        if (appList.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSearchQueryChanged(String text) {
        // Before the first load finishes, there is no adapter and the query is dropped.
        if (adapter != null) {
            adapter.filterApps(text);
        }
    }


    public final void reloadApps() {
        Log.w("HomeFragment", "applist size before " + appList.size());
        loadApps(true);

    }

    /**
     * Midpoint of the visible rows plus one. For example, first 3 and last 8 give 3 + 5/2 = 5, so
     * 6 is returned. With nothing visible, both are -1 and 0 is returned.
     */
    public final int computeCenterPosition(LinearLayoutManager layoutManager) {

        int posFirst = layoutManager.findFirstVisibleItemPosition();
        int posLast = layoutManager.findLastVisibleItemPosition();
        Log.e("position", "position first " + posFirst + " end " + posLast);
        int centerPosition = posFirst + (posLast - posFirst) / 2;
        return centerPosition + 1;

    }


    /**
     * Fills title, message, icon and the settings Intent for the three handled types. Any other
     * type returns null, which postPermissionDialog ignores.
     */
    @SuppressLint("StringFormatInvalid")
    public final PermissionDialogData buildPermissionItem(PermissionType type, int position) {
        PermissionDialogData permissionDialogData = new PermissionDialogData();
        permissionDialogData.type = type;
        switch (type) {
            case USAGE_PERMISSION: {
                permissionDialogData.intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                permissionDialogData.showCancel = true;
                // Adds "1 of 2" only when overlay permission will also be needed, so a single-step
                // flow shows no step count.
                permissionDialogData.title = getString(R.string.permissionrequired, (AppUtils.needsOverlayPermission(getActivity())) ? "1 of 2" : "");
                permissionDialogData.message = getString(R.string.usagestate_per_msg);
                permissionDialogData.iconResId = R.drawable.ic_steps1;
                break;
            }
            case OVERLAY_PERMISSION: {
                // The package: URI opens the overlay setting for this app's own package.
                permissionDialogData.intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                permissionDialogData.showCancel = true;
                permissionDialogData.title = getString(R.string.permissionrequired, "2 of 2");
                permissionDialogData.message = getString(R.string.overlay_per_msg);
                permissionDialogData.iconResId = R.drawable.ic_steps2;
                break;
            }
            case ACCESSIBILITY_PERMISSION: {
                permissionDialogData.intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                permissionDialogData.showCancel = true;
                // Unlike the other two cases, no message is set here.
                permissionDialogData.title = getString(R.string.accessibilityservice_subtitle);
                permissionDialogData.iconResId = R.drawable.permission_icon_second;
                break;
            }
            default:
                return null;
        }
        // Reached only for the three handled types, which then get the launch callback.
        attachLaunchAction(permissionDialogData, position);
        return permissionDialogData;
    }


    public class AppsReceiver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("HomeFragment", "from AppsReceiver ");
            // Only the three actions added in onCreateView reach this receiver. A lock screen opening
            // discards the remembered toggle, so it does not run when the fragment resumes.
            if (intent.getAction().equals("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN")) {
                HomeFragment3.this.pendingPosition = null;
            } else if (intent.getAction().equals("ADDORREMOVEAPPS")) {
                // A reload here needs appsModified to be set, while GETINSTALLEDAPPS below always
                // reloads. This branch does not clear the flag.
                if (UILApplication.getInstance().appsModified) {
                    reloadApps();
                }
            } else if (intent.getAction().equals("GETINSTALLEDAPPS")) {
                loadApps(true);
            }
        }
    }

    /**
     * Does anything only while the first-lock preference is false. It saves Settings as locked,
     * using app's state, which is true since toggleLock calls this only when locking. It then
     * marks the matching list entry.
     */
    public final void lockSettingsApp(AppInfo app) {
        if (!AppPrefs.isFirstLocked()) {
            appLoader.updateLock("com.android.settings", app.isLocked());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
            AppInfo appInfo = new AppInfo();
            appInfo.setLocked(true);
            appInfo.setPackageName("com.android.settings");
            appInfo.setPkgCheckFlag(true);
            // A probe AppInfo is built for the Settings package, and indexOf matches it through
            // AppInfo.equals. The check flag is set on the probe only around this lookup.
            int pos = appList.indexOf(appInfo);
            // If Settings is not in appList, the first-lock preference stays false, so the next
            // lock tries again.
            if (pos != -1) {
                AppInfo existingApp = appList.get(pos);
                existingApp.setLocked(true);
                AppPrefs.setFirstLocked(true);
            }
            UILApplication.getInstance().appsModified = true;
            appInfo.setPkgCheckFlag(false);
            callback.onCancel();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_act, null, false);
        listView = v.findViewById(R.id.list_view);
        recyclerView = v.findViewById(R.id.recycler_view);
        progressBar = v.findViewById(R.id.loading_view);
        emptyView = v.findViewById(R.id.empty_view);
        noAppsView = v.findViewById(R.id.no_apps);
        appLoader = new AppDataManager(getActivity());
        listView.setTextFilterEnabled(true);
        // The receiver is registered for these three actions below and unregistered in onDestroyView.
        intentFilter = new IntentFilter("ADDORREMOVEAPPS");
        intentFilter.addAction("GETINSTALLEDAPPS");
        intentFilter.addAction("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN");
        appsReceiver = new AppsReceiver2();
        // Loads before registering the receiver. progressBar and the other views must already be
        // found, because loadApps and setupAdapter use them.
        loadApps(true);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appsReceiver, intentFilter);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The spinner shows only when the list is empty, so a reload over existing entries keeps them
     * visible. A null result leaves the list and the spinner as they are.
     */
    public final void loadApps(boolean isAsync) {
        if (appList.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        appLoader.loadApps(true, new AppsLoadedCallback() {
            @Override
            public void onAppsLoaded(List<AppInfo> appInfos) {
                if (appInfos != null) {
                    // Clears and refills the same list object instead of replacing it, so the
                    // reference the adapter got in setupAdapter stays valid.
                    appList.clear();

                    if (adapter != null) {
                        adapter.replaceFullList(appInfos);
                    }
                    appList.addAll(appInfos);
                    setupAdapter();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Builds the layout manager and adapter on the first call and only refreshes them afterwards.
     * On each call it also schedules a centre update and replaces the scroll listener.
     */
    public final void setupAdapter() {
        if (adapter == null) {
            AppListAdapter appListAdapter = new AppListAdapter(getActivity(), new ArrayList<AppEntry>(), this, this);
            adapter = new AppRecyclerAdapter(getActivity(), appList, this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The no-apps view shows only for an empty list. emptyView is always hidden here, and
        // onItems may show it later.
        noAppsView.setVisibility(appList.size() == 0 ? View.VISIBLE : View.GONE);
        // Waits one second so the rows have been laid out before the visible range is read for
        // adPosition.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                adapter.adPosition = computeCenterPosition(layoutManager);
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 1000);
        // Each load sets up the list again, so the listener of the last load is dropped first.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        System.out.println("Scrolling now");
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");
                        break;
                    // Recomputes adPosition only when scrolling stops, not during drags or flings.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        adapter.adPosition = computeCenterPosition(layoutManager);
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * The positive button is labelled lock and only closes the dialog. The negative unlock button
     * closes it and then runs the deferred unlock.
     */
    public final void showUnlockWarning(final Runnable run) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(getString(R.string.alert));
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage(getString(R.string.unlock_apps_des));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.lock,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.unlock_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        run.run();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the task so onPause can remove it.
     */
    public final void postPermissionDialog(final PermissionDialogData actionItem) {
        if (actionItem == null) return;
        pendingStartRunnable = new ActionDialogTask(actionItem);
        // Shown after 300 ms. onPause removes it if it is still queued.
        handler.postDelayed(pendingStartRunnable, 300);
    }

}
