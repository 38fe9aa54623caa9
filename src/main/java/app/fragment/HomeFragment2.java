/*
 * Hosts a two-tab pager, with an all-apps page and a locked-apps page, and keeps a counter badge
 * on the tab titles up to date. onCreateView builds the pager first, because createTabView reads
 * page titles from its adapter, and then fills both tabs with custom views. The pages get this
 * fragment as their ActionListener; onAction and onCancel re-query counts through AppDataManager
 * and rebuild the matching tab view once the asynchronous result arrives. Selecting the locked tab
 * also runs a one-time step tied to UILApplication's pendingUpdate flag.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.lock.ui.adapter.SectionsPagerAdapter;
import app.callback.ActionListener;
import app.callback.IntCallback;
import app.data.AppDataManager;
import app.dialog.TitledFragment;
import app.util.AppPrefs;

import com.google.android.material.tabs.TabLayout;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.HomeActivity;

public class HomeFragment2 extends Fragment implements ActionListener {

    public TabLayout tabLayout;
    public ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_page, null, false);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.pager);

        // This must run before the getTabAt calls: setupWithViewPager creates the tabs, and
        // createTabView needs the adapter for titles.
        setupPager();

        tabLayout.getTabAt(0).setCustomView(createTabView(0,0));
        tabLayout.getTabAt(1).setCustomView(createTabView(1,0));

        updateLockedCount();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.app_name));
    }

    public void search(String query) {
        // Forwards the query only to the page currently shown, which is cast to TitledFragment.
        SectionsPagerAdapter pgAdapter = (SectionsPagerAdapter) viewPager.getAdapter();
        ((TitledFragment) pgAdapter.getItem(viewPager.getCurrentItem())).onSearchQueryChanged(query);
    }

    @Override
    public void onAction() {
        new AppDataManager(getActivity()).countApps(false, new IntCallback() {
            @Override
            public void onResult(final int count) {
                try {
                    // The count arrives asynchronously and may come after the fragment has been
                    // detached; building a tab view then would need an inflater the fragment no
                    // longer has.
                    if (!HomeFragment2.this.isAdded())
                        return;
                    tabLayout.getTabAt(0).setCustomView(null);
                    // createTabView hides the counter for position 0, so this rebuild refreshes
                    // tab 0's title view but never shows the count.
                    tabLayout.getTabAt(0).setCustomView(createTabView(0,count));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onCancel() {
        updateLockedCount();
    }

    /**
     * Rebuilds tab 1 with the latest count from countApps(true, ...).
     */
    public final void updateLockedCount() {
        new AppDataManager(getActivity()).countApps(true, new IntCallback() {
            @Override
            public void onResult(int count) {
                // The same detached-fragment guard as in onAction, since countApps reports later.
                if (!HomeFragment2.this.isAdded())
                    return;
                tabLayout.getTabAt(1).setCustomView(null);
                tabLayout.getTabAt(1).setCustomView(createTabView(1,count));
            }
        });
    }

    public final View createTabView(int pos, int count) {

        View rootView = getLayoutInflater().inflate(R.layout.tab_txt_counter, null);
        try {
            TextView tabTitle = rootView.findViewById(R.id.tabTitle);
            TextView tabCounter = rootView.findViewById(R.id.count);
            tabTitle.setText(viewPager.getAdapter().getPageTitle(pos));
            // Only the second tab shows a counter
            if (pos == 1 && count > 0) {
                tabCounter.setVisibility(View.VISIBLE);
                tabCounter.setText(count + "");
            } else
                tabCounter.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }


    public final void setupPager() {
        SectionsPagerAdapter pgAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // The order here sets the page index: the all-apps page is 0 and the locked page is 1,
        // which matches the positions used by createTabView and the listeners.
        pgAdapter.addSection(new HomeFragment(getString(R.string.allapps), this));
        pgAdapter.addSection(new HomeFragment3(getString(R.string.lockedapps), this));
        viewPager.setAdapter(pgAdapter);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                ((HomeActivity) getActivity()).collapseSearch();
                // This runs only when the locked tab is selected while pendingUpdate is set.
                // pendingUpdate is cleared at the end, so later selections skip it until the flag
                // is set again.
                if (pos == 1 && (UILApplication.getInstance().pendingUpdate)) {
                    UILApplication.getInstance().lockedTabOpened = true;
                    UILApplication.getInstance().pendingUpdate = true;
                    AppPrefs.setLockCountForAds(0);
                    UILApplication.getInstance().adManager.showInterstitial(null, false);
                    AppPrefs.setPermissionGranted(true);
                    UILApplication.getInstance().pendingUpdate = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }


}
