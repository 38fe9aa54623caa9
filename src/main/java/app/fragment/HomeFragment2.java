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
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_page, null, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);

        // setupWithViewPager builds tabs from the adapter, so the pager must be set up before
        // custom tab views are assigned.
        setupPager();

        tabLayout.v(0).l(createTabView(0,0));
        tabLayout.v(1).l(createTabView(1,0));

        updateLockedCount();
        return view;
    }

    @Override
    public void L0() {
        super.L0();
        r().setTitle(M().getString(R.string.app_name));
    }

    /**
     * Forwards the query to the visible page; every section added in setupPager must be a
     * TitledFragment or this cast throws.
     */
    public void search(String query) {
        SectionsPagerAdapter pgAdapter = (SectionsPagerAdapter) viewPager.getAdapter();
        ((TitledFragment) pgAdapter.u(viewPager.getCurrentItem())).onTitleChanged(query);
    }

    @Override
    public void onAction() {
        new AppDataManager(r()).countApps(true, new IntCallback() {
            @Override
            public void onResult(final int limit) {
                try {
                    if (!HomeFragment2.this.Z())
                        return;
                    tabLayout.v(0).l(null);
                    tabLayout.v(0).l(createTabView(0,limit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onCancel() {
        // Cancelling only refreshes the locked-apps counter.
        updateLockedCount();
    }

    /**
     * Rebuilds tab 1 with the latest count from countApps(false, ...).
     */
    public final void updateLockedCount() {
        new AppDataManager(r()).countApps(false, new IntCallback() {
            @Override
            public void onResult(int limit) {
                tabLayout.v(1).l(null);
                tabLayout.v(1).l(createTabView(1,limit));
            }
        });
    }

    /**
     * Example: pos 1 with count 4 shows "4"; count 0, or pos 0 with any count, hides the counter.
     */
    public final View createTabView(int pos, int count) {

        View rootView = F().inflate(R.layout.tab_txt_counter, null);
        try {
            TextView tabTitle = (TextView) rootView.findViewById(R.id.tabTitle);
            TextView tabCounter = (TextView) rootView.findViewById(R.id.count);
            tabTitle.setText(viewPager.getAdapter().g(pos));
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
        SectionsPagerAdapter pgAdapter = new SectionsPagerAdapter(x());
        // Insertion order sets the indices: 0 is all apps and 1 is locked apps, which the tab code
        // and the pos == 1 check rely on.
        pgAdapter.addSection(new HomeFragment(S(R.string.allapps), this));
        pgAdapter.addSection(new HomeFragment3(S(R.string.lockedapps), this));
        viewPager.setAdapter(pgAdapter);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.c(new ViewPager.OnPageChangeListener() {
            @Override
            public void c(int pos) {
                ((HomeActivity) r()).collapseSearch();
                // Runs only when switching to the locked tab while pendingUpdate is set; clearing
                // it at the end limits this to once per pending update.
                if (pos == 1 && (UILApplication.getInstance().pendingUpdate)) {
                    UILApplication.getInstance().lockedTabOpened = true;
                    UILApplication.getInstance().pendingUpdate = true;
                    AppPrefs.setLockCountForAds(0);
                    UILApplication.getInstance().controller.refresh(null, false);
                    AppPrefs.setPermissionGranted(true);
                    UILApplication.getInstance().pendingUpdate = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void b(int position) {
            }
        });

    }


}
