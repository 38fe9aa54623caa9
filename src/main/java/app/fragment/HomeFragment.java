/*
 * Lists installed apps and lets the user lock or unlock each one, asking for the needed system
 * permissions first. onCreateView registers a local receiver and calls loadApps, whose callback
 * refills appList and sets up the adapter that reports toggles through onLockChanged. Locking
 * without a required permission posts a prompt after 300 ms. The prompt's callback stores a
 * LockRunnable, and once the user is back from settings, onResume either finishes the lock or
 * prompts for the next missing permission. toggleApp updates the shown item, saves the state,
 * broadcasts the change and counts locks toward an interstitial ad.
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
import app.callback.ActionListener;
import app.callback.ItemsCallback;
import app.callback.LockCallback;
import app.data.AppDataManager;
import app.data.AppInfo;
import app.data.AppsLoadedCallback;
import app.data.PermissionDialogData;
import app.dialog.PermissionDialogFragment;
import app.dialog.TitledFragment;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.PermissionType;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.ShowViewTransparent;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends TitledFragment implements LockCallback, ItemsCallback {

    /**
     * Used only to turn on text filtering; the apps are shown in recyclerView.
     */
    public ListView listView;
    public RecyclerView recyclerView;
    public AppRecyclerAdapter appListAdapter;
    /**
     * Passed to the adapter's constructor and cleared and refilled by each load; the positions
     * passed to toggleApp index into this list.
     */
    public List<AppInfo> appList = new ArrayList<AppInfo>();
    public AppDataManager appManager;
    public ProgressBar progressBar;
    public TextView emptyView;
    public TextView noAppsView;
    public IntentFilter intentFilter;
    public AppsReceiver2 appsReceiver;
    /**
     * The delayed permission dialog; onPause removes it so it does not show after the fragment is
     * left.
     */
    public Runnable pendingRunnable;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it.
     */
    public Handler handler = new Handler();
    public PermissionDialogFragment actionDialog;
    public ActionListener listener;
    /**
     * The delayed transparent screen; onResume removes it, so a return within 500 ms cancels it.
     */
    public Runnable permissionRunnable;
    /**
     * A lock waiting for the user to come back from a settings screen; onResume consumes it and
     * clears it.
     */
    public LockRunnable pendingLockRunnable;


    public HomeFragment(String title, ActionListener listener) {
        super(title);
        this.listener = listener;
    }

    @Override
    public void onPause() {
        // Only the dialog is cancelled here; the transparent-screen runnable is cleared in
        // onResume.
        super.onPause();
        if (pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("HomeFragment", "from onResume ");
        if (permissionRunnable != null)
            handler.removeCallbacks(permissionRunnable);
        // After a permission screen, the lock is retried. If every permission is in place it runs;
        // otherwise the next missing one is prompted for with the same position, for example
        // overlay after usage access. The list is not reloaded on this path.
        if (pendingLockRunnable != null) {
            PermissionType type = AppUtils.getRequiredPermission(getActivity());
            if (type == PermissionType.NONE)
                pendingLockRunnable.run();
            else
                showActionDialog(buildPermissionPrompt(type, pendingLockRunnable.position));
            pendingLockRunnable = null;
        } else {
            refreshApps();
        }
    }


    @Override
    public void onSearchQueryChanged(String query) {
        // Queries that arrive before the first load creates the adapter are ignored.
        if (appListAdapter != null)
            appListAdapter.filterApps(query);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver registered in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appsReceiver);
    }


    @Override
    public void onLockChanged(boolean isLocked, int position) {
        // Unlocking needs no permission; only locking checks for one.
        if (isLocked) {
            PermissionType type = AppUtils.getRequiredPermission(getActivity());
            if (type != PermissionType.NONE) {
                showActionDialog(buildPermissionPrompt(type, position));
                return;
            }
        }
        toggleApp(isLocked, position);
    }

    public final void attachCallback(PermissionDialogData data, final int position) {
        // Remembers the position so the lock can finish in onResume after the user comes back. For usage
        // access, it also queues the transparent screen 500 ms later.
        data.callback = new Runnable() {
            @Override
            public void run() {
                if (data.type == PermissionType.USAGE_PERMISSION) {
                    permissionRunnable = new ShowTransparentRunnable();
                    handler.postDelayed(permissionRunnable, 500);
                }
                pendingLockRunnable = new LockRunnable(position);
            }
        };
    }

    /**
     * The positive button, labelled lock, only dismisses and keeps the app locked. Only the
     * negative unlock button runs toUnlock, and cancelling the dialog does nothing.
     */
    public final void showUnlockSettingsDialog(final Runnable toUnlock) {
        AlertDialog.Builder dialogBuilder;

        // From Lollipop on, the Material light alert theme is used; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }

        dialogBuilder.setTitle(getString(R.string.alert));
        dialogBuilder.setIcon(R.drawable.ic_warning);
        dialogBuilder.setMessage(getString(R.string.unlock_apps_des));
        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton(R.string.lock,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialogBuilder.setNegativeButton(R.string.unlock,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toUnlock.run();
                    }
                });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A position of -1 is ignored. The AppInfo is read now, so a run delayed by the Settings
     * confirmation still acts on the same entry.
     */
    public final void toggleApp(final boolean isLocked, final int position) {
        if (position == -1)
            return;

        final AppInfo app = appList.get(position);
        final Runnable toggleRunnable = new Runnable() {
            public void run() {
                // The item and the toast change before saving. If a later step throws, the
                // Throwable is only printed and the shown state stays changed.
                app.setLocked(isLocked);
                if (isLocked) {
                    lockSettingsApp(app);
                }
                String markedMessage = (isLocked) ? "Locked: " : "Unlocked: ";
                appListAdapter.notifyDataSetChanged();
                Log.e("package ", " package " + app.getPackageName() + " position  " + position);
                Toast.makeText(
                        getActivity(), markedMessage
                                + app.getAppName(), Toast.LENGTH_SHORT)
                        .show();
                try {
                    appManager.updateLock(app.getPackageName(), app.isLocked());
                    // appsModified lets the receiver's add-or-remove event reload the list;
                    // listener.onCancel is called after each saved change.
                    UILApplication.getInstance().appsModified = true;
                    listener.onCancel();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
                    if (isLocked) {
                        // Every third lock shows an interstitial. A stored count of 2 becomes 3, 3
                        // % 3 is 0, the count resets to 0 and the ad is shown; counts of 1 and 2
                        // are only stored.
                        int count = AppPrefs.getLockCountForAds();
                        count = count + 1;
                        AppPrefs.setLockCountForAds(count);
                        if (count % 3 == 0) {
                            UILApplication.getInstance().pendingUpdate = true;
                            AppPrefs.setLockCountForAds(0);
                            UILApplication.getInstance().adManager.showInterstitial(null, false);
                            AppPrefs.setPermissionGranted(true);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        // Only unlocking the system Settings app asks for confirmation first; every other toggle
        // runs at once.
        if (!isLocked && app.getPackageName().equals("com.android.settings")) {
            showUnlockSettingsDialog(toggleRunnable);
        } else {
            toggleRunnable.run();
        }
    }

    @Override
    public void onItems(CharSequence constraint, List<AppInfo> items) {
        // Visibility is decided from appList, not from the items argument.
        if (appList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }


    public final void refreshApps() {
        Log.w("HomeFragment", "applist size before " + appList.size());
        loadApps(true);
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.main_act, null, false);

        listView = view.findViewById(R.id.list_view);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);
        noAppsView = view.findViewById(R.id.no_apps);

        appManager = new AppDataManager(getActivity());
        listView.setTextFilterEnabled(true);

        //intent filter for receiver
        intentFilter = new IntentFilter("ADDORREMOVEAPPS");
        intentFilter.addAction("GETINSTALLEDAPPS");
        intentFilter.addAction("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN");

        //Creating an instance of receiver class to get refresh list of apps
        appsReceiver = new AppsReceiver2();
        // The first load starts before the receiver is registered.
        loadApps(true);
        //register the action receiver with filter
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appsReceiver, intentFilter);
        return view;
    }

    /**
     * Reacts to three local actions. A lock screen opening drops any pending lock, so onResume
     * reloads instead. An add-or-remove event reloads only when appsModified is set. A request for
     * installed apps always reloads.
     */
    public class AppsReceiver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("HomeFragment", "from AppsReceiver ");
            if (intent.getAction().equals("com.dalsafen.applocker.action.ACTION_LOCK_SCREEN_OPEN")) {
                pendingLockRunnable = null;
            } else if (intent.getAction().equals("ADDORREMOVEAPPS")) {
                if (UILApplication.getInstance().appsModified)
                    refreshApps();
            } else if (intent.getAction().equals("GETINSTALLEDAPPS"))
                loadApps(true);
        }
    }

    /**
     * The progress bar shows only while the list is still empty, so later reloads keep the old
     * list on screen until the new one arrives. A null result changes nothing and leaves the bar
     * visible if it was shown.
     */
    public final void loadApps(boolean rebuild) {
        if (appList.size() == 0)
            progressBar.setVisibility(View.VISIBLE);
        appManager.loadApps(false, new AppsLoadedCallback() {
            @Override
            public void onAppsLoaded(final List<AppInfo> appsInfo) {
                if (appsInfo != null) {
                    // listener.onAction is called only for a load that fills an empty list.
                    if (appList.size() == 0)
                        listener.onAction();
                    appList.clear();
                    // The adapter, once it exists, gets the new list before appList is refilled.
                    // setupRecyclerView then creates the adapter on the first load or notifies it
                    // on later ones.
                    if (appListAdapter != null)
                        appListAdapter.replaceFullList(appsInfo);
                    appList.addAll(appsInfo);
                    setupRecyclerView();

                    progressBar.setVisibility(View.GONE);

                }

            }
        });

    }

    public final void setupRecyclerView() {
        if (appListAdapter == null) {
            new AppListAdapter(getActivity(), new ArrayList<>(), this, this);
            appListAdapter = new AppRecyclerAdapter(getActivity(), appList, this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(appListAdapter);
        }
        else{
            appListAdapter.notifyDataSetChanged();

        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        noAppsView.setVisibility(appList.size() == 0 ? View.VISIBLE : View.GONE);
        // One second after setup, the ad slot is placed by the visible rows' centre; each time
        // scrolling comes to rest, the listener below computes it again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                appListAdapter.adPosition = findCenterPosition(layoutManager);

                try {
                    appListAdapter.notifyDataSetChanged();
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
                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("The RecyclerView is not scrolling");
                        LinearLayoutManager layoutManager = (LinearLayoutManager) HomeFragment.this.recyclerView.getLayoutManager();
                        appListAdapter.adPosition = findCenterPosition(layoutManager);

                        try {
                            appListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        System.out.println("Scrolling now");
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("Scroll Settling");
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
     * Returns one past the middle visible row. First 4 and last 11 give 4 + 7 / 2 = 7, plus 1, so
     * 8. With no visible rows both calls return -1 (RecyclerView.NO_POSITION), which gives 0.
     */
    public final int findCenterPosition(LinearLayoutManager layoutManager) {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        //Calculate the center, the difference between the first and the last and divide by 2, that it then added to the first position:
        Log.e("position", "position first " + firstVisibleItemPosition + " end " + lastVisibleItemPosition);
        int center = firstVisibleItemPosition + (lastVisibleItemPosition - firstVisibleItemPosition) / 2;
        return center + 1;
    }


    public class ShowTransparentRunnable implements Runnable {
        @Override
        public void run() {
            // Skipped when the fragment is no longer attached, since there is no activity to start
            // the screen from.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getActivity(), ShowViewTransparent.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
    }

    @SuppressLint("StringFormatInvalid")
    public final PermissionDialogData buildPermissionPrompt(PermissionType type, int position) {

        PermissionDialogData data = new PermissionDialogData();

        data.type = type;

        Intent intent;

        switch (type) {
            case ACCESSIBILITY_PERMISSION:
                data.showCancel = true;
                data.title = getString(R.string.accessibilityservice_subtitle);
                data.iconResId = R.drawable.permission_icon_second;
                intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;

            case USAGE_PERMISSION:
                data.showCancel = true;
                data.title = getString(R.string.permissionrequired, AppUtils.needsOverlayPermission(getActivity()) ? "1 of 2" : "");
                data.message = getString(R.string.usagestate_per_msg);
                data.iconResId = R.drawable.ic_steps1;
                intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                break;

            case OVERLAY_PERMISSION:
                data.showCancel = true;
                data.title = getString(R.string.permissionrequired, "2 of 2");
                data.message = getString(R.string.overlay_per_msg);
                data.iconResId = R.drawable.ic_steps2;
                // The package URI opens the overlay setting for this app instead of the full list.
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                break;

            default:
                return null;
        }
        data.intent = intent;
        attachCallback(data, position);
        return data;
    }


    /**
     * Runs only until the first-lock flag is set. It saves the system Settings app as locked,
     * broadcasts the change, then finds its list entry with indexOf, which compares by
     * AppInfo.equals while the probe's check flag is set. The flag is saved only when the entry is
     * found, so without an entry this step repeats on the next lock.
     */
    public final void lockSettingsApp(AppInfo appInfo) {
        if (!AppPrefs.isFirstLocked()) {
            appManager.updateLock("com.android.settings", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
            AppInfo settingsProbe = new AppInfo();
            settingsProbe.setLocked(true);
            settingsProbe.setPackageName("com.android.settings");
            settingsProbe.setPkgCheckFlag(true);
            int settingsIndex = appList.indexOf(settingsProbe);
            if (settingsIndex != -1) {
                appList.get(settingsIndex).setLocked(true);
                AppPrefs.setFirstLocked(true);
            }
            listener.onCancel();
            UILApplication.getInstance().appsModified = true;
            settingsProbe.setPkgCheckFlag(false);
            appListAdapter.notifyDataSetChanged();

        }
    }

    /**
     * A null prompt, as buildPermissionPrompt returns for a type it does not handle, shows
     * nothing.
     */
    public final void showActionDialog(PermissionDialogData data) {
        if (data == null)
            return;

        pendingRunnable = new ShowActionDialogRunnable(data);
        // Shown after 300 ms. onPause cancels it if the fragment is left first.
        handler.postDelayed(pendingRunnable, 300);
    }

    public class ShowActionDialogRunnable implements Runnable {

        public PermissionDialogData data;

        public ShowActionDialogRunnable(PermissionDialogData data) {
            this.data = data;
        }

        @Override
        public void run() {

            // No new dialog is created while the previous instance still reports isVisible().
            if (actionDialog != null && actionDialog.isVisible())
                return;

            AppUtils.writeLog("start home activity from home fragment run()");
            AppPrefs.setPermissionGranted(true);

            actionDialog = new PermissionDialogFragment(data);
            // The cast requires the host activity to be an AppCompatActivity; the tag names the
            // dialog in its fragment manager.
            actionDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "ActionBottomDialog");
        }
    }

    // locks the app at the given list position
    public class LockRunnable implements Runnable {

        /**
         * Read by onResume to prompt again for the same item when a permission is still missing.
         */
        public int position;

        public LockRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Calls toggleApp directly, skipping the permission check in onLockChanged; onResume
            // does that check before calling run.
            toggleApp(true, position);
        }
    }

}
