/*
 * Builds navigation drawer rows from a title array and a matching TypedArray of icon resources. It
 * uses a recycled-view holder. Rows 2 and 5 open new sections: they show a header text and hide
 * the divider, and every other row does the reverse.
 */
package app.lock.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsafen.applocker.R;

public class DrawerAdapter extends BaseAdapter{

	private String[] titles;
	/**
	 * Indexed in step with titles; getResourceId gives -1 where an index has no resource.
	 */
	private TypedArray icons;
	private LayoutInflater inflater;
	private Context context;
	   
	   
	   
	public DrawerAdapter(Context context, String[] titles, TypedArray icons) {
		
		this.context = context;
		this.titles = titles;
		this.icons = icons;
		this.inflater = LayoutInflater.from(context);
	}

	   
	@Override
	public String getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DrawerViewHolder holder = new DrawerViewHolder();
		if(convertView == null){
			
			// Inflated without a parent, so root layout params from the XML are ignored.
			convertView = this.inflater.inflate(R.layout.drawer_adapter_item, null);
			holder.title = convertView.findViewById(R.id.textView_name);
			holder.header = convertView.findViewById(R.id.header);
			holder.icon = convertView.findViewById(R.id.icon);
			holder.divider = convertView.findViewById(R.id.view);
			convertView.setTag(holder);
		}
		else{
			
			holder = (DrawerViewHolder) convertView.getTag();
		}
		
		holder.title.setText(titles[position]);
		holder.icon.setImageResource(icons.getResourceId(position, -1));
		
		// Both branches set the divider and the header, because a recycled row may come from
		// either kind of position.
		if(position==2 || position==5)
		{
			if(position == 2)
			{
				holder.header.setText(context.getResources().getString(R.string.communication));
			}
			else if(position == 5)
			{
				holder.header.setText(context.getResources().getString(R.string.security));
			}
			holder.divider.setVisibility(View.GONE);
			holder.header.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.divider.setVisibility(View.VISIBLE);
			holder.header.setVisibility(View.GONE);	
		}
		
		
		return convertView;
	}
	
	private class DrawerViewHolder{
		
		TextView title;
		ImageView icon;
		TextView header;
		View divider;
	}
}
