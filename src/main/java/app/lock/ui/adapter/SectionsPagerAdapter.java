package app.lock.ui.adapter;

import androidx.fragment.app.Fragment;

import app.dialog.TitledFragment;

import b.m.a.g_2;
import b.m.a.j;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends j {

	private List<TitledFragment> sections = new ArrayList<>();
	public SectionsPagerAdapter(g_2 fm) {
		super(fm, 1);
		
	}

	@Override
	public int e() {
		return sections.size();
	}
	
	@Override
	public CharSequence g(int position) {
		return sections.get(position).getTitle();
	}
	
	@Override
	public Fragment u(int position) {
		return sections.get(position);
	}
	
	/**
	 * Sections appear in the order they were added. A position indexes this list directly and must
	 * stay below its size.
	 */
	public void addSection (TitledFragment section)
	{
		sections.add(section);
	}
}
