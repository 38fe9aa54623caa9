/*
 * Hosts the app's main screen. A navigation drawer whose rows either swap fragments into the
 * content frame or launch share, rate, change-lock and policy actions. A second toolbar holds a
 * search field, shown and hidden with a circular reveal. The screen also carries a banner ad and
 * runs a background check of the store version. onCreate wires these in order: toolbars and search
 * setup, drawer adapter, version task, first drawer row, drawer toggle, then the banner. Search
 * text flows from the SearchView listener through searchFragment into HomeFragment2 when it is the
 * current fragment, while revealView, searchMenuItem and exitPending are shared by back handling,
 * menu selection and the search callbacks.
 */
package com.dalsafen.applocker.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragment.FeedbackFragment;
import app.fragment.HomeFragment2;
import app.fragment.SettingsFragment;
import app.fragment.AboutFragment;
import app.lock.ui.adapter.DrawerAdapter;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;
import app.util.PasswordMode;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

import java.lang.reflect.Field;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Most fields are public and are set in onCreate or setupSearchToolbar, so they are null before
 * those run.
 */
public class HomeActivity extends BaseActivity {

    /**
     * The drawer layout container.
     */
    public LinearLayout drawerContainer;

    /**
     * Rows come from drawerItemNames and the icon array through DrawerAdapter; a clicked position
     * selects a case in selectDrawerItem, which handles positions 0 to 7.
     */
    public ListView drawerList;
    public DrawerLayout drawerLayout;
    /**
     * The toolbar to be shown.
     */
    public Toolbar toolbar;
    /**
     * Second toolbar that holds the search menu; on Lollipop and up it is the view
     * animateSearchReveal shows and hides, below that it is toggled with setVisibility.
     */
    public Toolbar searchToolbar;
    /**
     * Drawer toggle helper class.
     */
    public ActionBarDrawerToggle drawerToggle;

    /**
     * Read from R.array.name_array and indexed by drawer position when the title is set.
     */
    public String[] drawerItemNames;
    /**
     * True for 2500 ms after the first back press on the single remaining back-stack entry; a
     * second press inside that window exits.
     */
    public boolean exitPending;
    /**
     * Last view looked up by animateSearchReveal. Its visibility is what onBackPressed,
     * collapseSearch and onOptionsItemSelected test to tell whether search is open, and it stays
     * null until the first reveal.
     */
    public View revealView;
    /**
     * Stays null when Play services are missing, so each lifecycle call checks it first.
     */
    public AdView adView;
    /**
     * Menu of searchToolbar, not the options menu that onCreateOptionsMenu fills.
     */
    public Menu menu;
    /**
     * Search action inside searchToolbar; collapsing it triggers the hide animation through the
     * expand listener.
     */
    public MenuItem searchMenuItem;
    /**
     * Kept so onStop can dismiss the update prompt if it is still showing.
     */
    public AlertDialog updateDialog;

    /**
     * Function to display fragment view.
     * Dispatches request to appropriate fragment on drawer item pressed.
     *
     * @param fragment The fragment to show
     */
    public void showFragment(Fragment fragment, boolean addInBackStack) {
        // replace removes whatever fragment sits in content_frame; with addInBackStack the change
        // is recorded, so onBackPressed can count and pop it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        if (addInBackStack)
            transaction.addToBackStack(null);

        // commit schedules the transaction on the main thread rather than running it immediately.
        transaction.commit();
    }

    /**
     * Draws a circle centered at x = width minus the action-button area and y = half the height,
     * grown from radius 0 to that x when show is true or shrunk back to 0 when false. Example: a
     * 1080 px view, one button whose min width is 48 px and an overflow of 36 px gives 1080 - (48
     * - 24) - 36 = 1020.
     */
    public void animateSearchReveal(int viewRes, int numMenuButtons, boolean showOverflowMenuItem, boolean show) {
        try {
            // previously invisible view
            revealView = findViewById(viewRes);
            int width = revealView.getWidth();
            // Subtracts numMenuButtons widths less half a width, putting the center over the
            // middle of the last button; two 48 px buttons subtract 96 - 24 = 72.
            if (numMenuButtons > 0)
                width = width - ((numMenuButtons * (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)))
                        - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2));

            if (showOverflowMenuItem) {
                width = width - getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
            }


            int cy = revealView.getHeight() / 2;
            // create the animation
            Animator anim;
            if (show) {
                // Radius equals the center's x, so the full circle just reaches the left edge.
                anim = ViewAnimationUtils.createCircularReveal(revealView, width, cy, 0.0f, (float) width);
            } else {
                anim = ViewAnimationUtils.createCircularReveal(revealView, width, cy, (float) width, 0.0f);
            }
            // make the view invisible when the animation is done
            anim.setDuration(220);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the hiding run acts at the end, making the view invisible once the
                    // circle has shrunk to nothing.
                    if (!show) {
                        super.onAnimationEnd(animation);
                        revealView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // make the view visible and start the animation
            if (show)
                revealView.setVisibility(View.VISIBLE);
            // The showing path sets VISIBLE before start so the growing circle is drawn, and the
            // view stays visible until a later hide.
            anim.start();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapsing fires onMenuItemActionCollapse, which runs the hide animation; nothing happens
     * unless the search toolbar is currently visible.
     */
    public void collapseSearch() {
        if (revealView != null && revealView.getVisibility() == View.VISIBLE) {
            if (searchMenuItem != null)
                MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    /**
     * Styles the SearchView in searchToolbar's menu and routes its text to searchFragment. It
     * reads menu, so it must run after setupSearchToolbar has set that field.
     */
    public void setupSearchView() {

        try {
            // Local variable with the same name as the field, looked up from the same menu.
            final MenuItem searchMenuItem = menu.findItem(R.id.action_filter_search);

            final SearchView searchView = (SearchView) searchMenuItem.getActionView();

            // setIconified(false) opens the text field at once instead of showing only a search
            // icon.
            searchView.setIconified(false);
            searchView.setSubmitButtonEnabled(false);
            ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
            try {
                // Resizes the close button to the R.dimen.fourty size; a missing dimension only
                // skips the resize.
                searchClose.getLayoutParams().width = (int) getResources().getDimension(R.dimen.fourty);
                searchClose.getLayoutParams().height = (int) getResources().getDimension(R.dimen.fourty);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            searchClose.setImageResource(R.drawable.ic_clear_black_24px);


            // The same search_src_text view is fetched again below as an AutoCompleteTextView for
            // the cursor change.
            final EditText searchBox = searchView.findViewById(R.id.search_src_text);

            searchBox.setHint(R.string.search);
            searchBox.setHintTextColor(Color.GRAY);
            searchBox.setTextColor(getResources().getColor(R.color.black));
            searchBox.setBackground(null);


            AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);

            //change cursor of search view
            try {
                // Writes the private TextView field mCursorDrawableRes through reflection to swap
                // the cursor drawable; if the field is absent or access fails, the error is
                // printed and the default cursor stays.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // set listeners for search view
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Each keystroke filters at once; submit filters the same way and also drops focus
                // from the field. Returning true marks both events handled.
                @Override
                public boolean onQueryTextChange(String query) {
                    dispatchQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    dispatchQuery(query);
                    searchView.clearFocus();
                    return true;
                }

                public void dispatchQuery(String query) {
                    searchFragment(query);
                }

            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing without Play services, and then adView stays null. The container is shown by
     * onAdLoaded() and hidden by onAdClosed().
     */
    public final void loadBannerAd() {
        if (!AppUtils.checkPlayServices(this))
            return;

        // The AdView is built in code: unit id and container first, then size, then the load
        // request.
        final AdRequest adRequest = new AdRequest.Builder().build();
        final RelativeLayout adContainer = findViewById(R.id.ad_holder);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        adContainer.addView(adView);
        adView.setAdSize(AppUtils.getAdSize(HomeActivity.this));
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Failures surface only as a toast in debug mode; otherwise the container keeps
                // its layout visibility.
                if (Constants.debugMode) {
                    Toast.makeText(HomeActivity.this, "onAdFailedToLoad " + errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                adContainer.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language is applied before setContentView so the inflated layout uses the saved locale.
        AppUtils.applySavedLanguage(this);
        setContentView(R.layout.activity_home);

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Drawing system bar backgrounds while clearing translucency lets the status bar colour
        // set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        Dialog dialog = new Dialog(this, R.style.DialogTheme);

        // Initializing Toolbar and setting it as the actionbar
        toolbar = findViewById(R.id.toolbar);
        searchToolbar = findViewById(R.id.searchtoolbar);

        // The main toolbar becomes the action bar, so getSupportActionBar here and in setTitle
        // refers to it; its home button becomes the drawer button.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Errors during search-toolbar setup are printed and the rest of the screen is still
        // built.
        try {
            setupSearchToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawerList = findViewById(R.id.listView_drawer_item);
        drawerContainer = findViewById(R.id.linearLayout);
        drawerItemNames = getResources().getStringArray(R.array.name_array);
        final TypedArray drawerItemIcons = getResources().obtainTypedArray(R.array.icon_array);
        // Getting reference to DrawerLayout
        drawerLayout = findViewById(R.id.drawer_layout);

        drawerList.setAdapter(new DrawerAdapter(this, drawerItemNames, drawerItemIcons));


        // The store-version check runs off the main thread and reports to onPostExecute. Row 0 is
        // then selected, and because selectDrawerItem posts its action, the first fragment appears
        // 300 ms later.
        new VersionCheckTask().execute();
        // Selecting 1st Item when the activity is ready to start.
        selectDrawerItem(0);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(position);
            }
        });

        // Syncing the output shown in toggle button of action bar with state of the drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open_content_desc, R.string.drawer_close_content_desc);
        // The toggle follows drawer open and close events to animate the navigation icon;
        // onPostCreate syncs its first state.
        drawerLayout.setDrawerListener(drawerToggle);

        AppUtils.recordLaunch(this);
        // A failure while building the banner is printed and does not stop the activity.
        try {
            loadBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Function to change actionbar title based on item selected.
     *
     * @param position The position of menu item selected.
     */
    public void selectDrawerItem(int position) {

        // Closes the drawer and hides the keyboard at once. The row's action is posted to run 300
        // ms later, while the list check and title update at the end happen immediately.
        drawerLayout.closeDrawer(Gravity.START);

        AppUtils.hideKeyboard(this);

        final int itemPosition = position;
        android.os.Handler handler = new android.os.Handler();

        // switch the content after a short delay
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                switch (itemPosition) {
                    case 0:
                        //first item in menu
                        final FragmentManager fm = getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentById(R.id.content_frame);
                        // Row 0 adds HomeFragment2 only if it is not already showing; otherwise it
                        // re-checks the row, resets the title to the app name and returns.
                        if (!(fragment instanceof HomeFragment2)) {
                            // Added to the back stack, so after start-up the stack holds one
                            // entry, the count onBackPressed treats as the exit point.
                            showFragment(new HomeFragment2(), true);
                        } else {
                            drawerList.setItemChecked(itemPosition, true);
                            // Setting the title
                            // Closing the drawer
                            setTitle(getResources().getString(R.string.app_name));
                            drawerLayout.closeDrawer(Gravity.START);
                            return;
                        }
                        break;
                    case 1:
                        showFragment(new SettingsFragment(), true);
                        break;
                    case 2:
                        // ABOUT
                        showFragment(new AboutFragment(), true);
                        break;
                    case 3:
                        // Writes the permission-granted preference, then starts the share flow
                        // with this activity as context.
                        AppPrefs.setPermissionGranted(true);
                        // SHARE

                        AppUtils.shareApp(HomeActivity.this);

                        break;
                    case 4:
                        // RATE US
                        AppUtils.openUrl(HomeActivity.this, "http://play.google.com/store/apps/details?id=" + getPackageName());
                        break;
                    case 5:
                        // FEEDBACK
                        showFragment(new FeedbackFragment(), true);
                        break;
                    case 6:
                        // CHANGE PASSWORD

                        boolean isUsePasscode = AppPrefs.isUsePasscode();
                        final Intent lockIntent;
                        // Opens the lock screen that matches the stored mode, passcode or pattern,
                        // in change-password mode.
                        if (isUsePasscode) {
                            lockIntent = new Intent(HomeActivity.this, PasscodeLockActivity.class);
                        } else {
                            lockIntent = new Intent(HomeActivity.this, PatternLockActivity.class);
                        }

                        lockIntent.putExtra("lock_type", PasswordMode.CHANGE_PASSWORD);
                        // The lock screen is kept out of recents, and isClearStorage false is
                        // passed along with the mode.
                        lockIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        lockIntent.putExtra("isClearStorage", false);

                        startActivity(lockIntent);
                        // Fade animations replace the default activity transition.
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        break;


                    case 7:
                        // Row 7 opens the privacy policy address from Constants.
                        AppUtils.openUrl(HomeActivity.this, Constants.PRIVACY_POLICY_URL);
                        break;

                }
            }
        };

        // new Handler() binds to the main looper here, so the runnable runs on the UI thread. For
        // row 0 with Home already shown, the title set below is later replaced by the app name.
        handler.postDelayed(runnable, 300);

        // Setting item in listView selected to true.
        drawerList.setItemChecked(position, true);
        // Setting title
        setTitle(drawerItemNames[position]);
    }

    /**
     * Inflates the search menu into searchToolbar, stores menu and searchMenuItem, and installs
     * both hide paths: the navigation button and collapse of the action view. setupSearchView runs
     * last because it reads menu.
     */
    public void setupSearchToolbar() {
        try {
            if (searchToolbar != null) {

                searchToolbar.inflateMenu(R.menu.menu_search);
                menu = searchToolbar.getMenu();

                searchMenuItem = menu.findItem(R.id.action_filter_search);

                searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide search tool bar on home button click
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // One menu button, overflow present, hide; below Lollipop the toolbar
                            // is simply removed from layout.
                            animateSearchReveal(R.id.searchtoolbar, 1, true, false);
                        } else {
                            searchToolbar.setVisibility(View.GONE);
                        }
                    }
                });

                // Returning true from collapse allows it after the hide starts; expand needs no
                // extra work.
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // hide search tool bar on collapse click
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            animateSearchReveal(R.id.searchtoolbar, 1, true, false);
                        } else {
                            searchToolbar.setVisibility(View.GONE);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        return true;
                    }
                });
                setupSearchView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only HomeFragment2 receives queries; any other fragment in content_frame ignores them.
     */
    public final void searchFragment(String search) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment instanceof HomeFragment2) {
            ((HomeFragment2) fragment).search(search);
        }
    }

    @Override
    public void onBackPressed() {
        // An open search takes the back press by collapsing; if searchMenuItem is null, the press
        // goes on to the drawer and back-stack logic.
        if (revealView != null && revealView.getVisibility() == View.VISIBLE) {
            if (searchMenuItem != null) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                return;
            }
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            // One entry means Home from start-up. The first press sets exitPending and shows a
            // toast, and a second press within 2500 ms hands finish to adManager.showInterstitial
            // as its callback.
            if (count == 1) {
                if (exitPending) {
                    UILApplication.getInstance().adManager.showInterstitial(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, false);
                } else {
                    exitPending = true;
                    Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2500);
                }
            } else {
                // fm.popBackStack() runs count times, then a fresh HomeFragment2 is shown. A count of 0 lands
                // here too: the loop is skipped and Home is shown.
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
                showFragment(new HomeFragment2(), true);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Activity.setTitle to write straight to the support action bar; title must be
        // non-null because toString is called on it.
        String titleString = title.toString();
        Log.w("title", "title  m," + title);
        // Setting the title of actionbar
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Returning true lets the inflated main menu be shown.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Shows the search toolbar, then expands the search item only if revealView is
            // visible. Below Lollipop, revealView is set only by animateSearchReveal, so it stays
            // null and the item is not expanded here.
            case R.id.action_search:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateSearchReveal(R.id.searchtoolbar, 1, true, true);
                } else {
                    searchToolbar.setVisibility(View.VISIBLE);
                }
                if (revealView != null && revealView.getVisibility() == View.VISIBLE) {

                    if (searchMenuItem != null)
                        searchMenuItem.expandActionView();
                }
                return true;

            // Activate the navigation drawer toggle
            case android.R.id.home:
                // The home button toggles the drawer in place of the toggle's own handling.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {

            // HOME sends the whole task to the back and is consumed; other keys go to the default
            // handling.
            case KeyEvent.KEYCODE_HOME:
                moveTaskToBack(true);
                return true;

        }
        return super.onKeyDown(key, event);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {


            // Each return to this screen records this app's package as last accessed and stops the
            // app-ops watcher; any error is printed.
            AppPrefs.setLastAccessPackage(getPackageName());


            AppUtils.stopWatchingAppOps(UILApplication.getInstance());

            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the shared adShowing flag and dismisses a showing update prompt before the
        // activity is hidden.
        UILApplication.getInstance().adShowing = false;
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UILApplication.getInstance().adShowing = false;
        // Releases the banner when it was created.
        if (adView != null)
            adView.destroy();
    }

    public void showUpdateDialog(final String remoteVersion) {

        // Skips the dialog when the activity is finishing, since the task's result can arrive
        // after the user has left.
        if (isFinishing())
            return;

        android.app.AlertDialog.Builder builder;
        // Material alert theme on Lollipop and up, the app's own dialog style below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(this, R.style.yourDialog);
        }
        builder.setTitle(getString(R.string.youAreNotUpdatedTitle));
        builder.setMessage(getString(R.string.youAreNotUpdatedMessage));
        builder.setIcon(R.mipmap.ic_launcher);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.update_version, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the store page through a market URI; if no app handles it, the error
                    // is printed and the dialog still closes.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())

                    ));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        updateDialog = builder.show();
    }

    /**
     * Fetches the store listing with Jsoup on a background thread, takes the text of one element
     * found by CSS path and returns it as the online version. Any failure, including no matching
     * element, returns null.
     */
    public class VersionCheckTask extends AsyncTask<Void, String, String> {
        public VersionCheckTask() {

        }

        @Override
        public String doInBackground(Void... params) {
            try {
                Connection connection = Jsoup.connect(Constants.STORE_DETAILS_URL + getPackageName() + "&hl=en");
                // Gives the request 30 seconds before it fails.
                connection.timeout(30 * 1000);
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                return connection.get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first().ownText();

            } catch (Exception e) {
                return null;
            }
        }


        @Override
        public void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);

            // Null or empty means the check failed, and nothing is shown.
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                String versionName = "";
                //get Version name
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    // Reads the installed versionName for comparison.
                    packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                versionName = packageInfo.versionName;

                // The dotted parts are compared as numbers, left to right, a missing part counting
                // as 0. With "2.1.0" installed and "2.2.0" online, 1 < 2 and the dialog opens. An
                // online version that is not dotted numbers offers no update.
                String[] installedParts = versionName.split("\\.");
                String[] onlineParts = onlineVersion.split("\\.");
                try {
                    for (int i = 0; i < Math.max(installedParts.length, onlineParts.length); i++) {
                        int installed = i < installedParts.length ? Integer.parseInt(installedParts[i].trim()) : 0;
                        int online = i < onlineParts.length ? Integer.parseInt(onlineParts[i].trim()) : 0;
                        if (installed != online) {
                            if (installed < online)
                                showUpdateDialog(onlineVersion);
                            // The first differing part decides; when all parts are equal, the loop
                            // ends with no dialog.
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
