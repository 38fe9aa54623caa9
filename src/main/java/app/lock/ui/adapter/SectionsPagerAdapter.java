/*
 * Serves ViewPager pages from TitledFragment objects in the order added, using each fragment's
 * title as its tab label. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page
 * reaches the resumed state.
 */
package app.lock.ui.adapter;

import androidx.fragment.app.Fragment;

import app.dialog.TitledFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

	private List<TitledFragment> sections = new ArrayList<>();
	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		
	}

	@Override
	public int getCount() {
		return sections.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return sections.get(position).getTitle();
	}
	
	@Override
	public Fragment getItem(int position) {
		return sections.get(position);
	}
	
	/**
	 * Does not call notifyDataSetChanged, so sections added after the pager shows them need a
	 * separate notify.
	 */
	public void addSection (TitledFragment section)
	{
		sections.add(section);
	}
}
