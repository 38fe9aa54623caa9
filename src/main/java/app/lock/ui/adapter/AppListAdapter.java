/*
 * Feeds a ListView with AppEntry rows showing name, description, lock checkbox and icon. Icons
 * come from the shared BitmapCache, keyed by package name. On a miss, an IconLoadTask fetches the
 * icon from PackageManager in the background, turns it into a Bitmap, stores it in the cache and
 * sets it on the view only if the view still shows that package. Tapping a row reports the
 * opposite of its current lock state, with its position, to the LockCallback and then redraws. The
 * adapter never changes the lock flag itself.
 */
package app.lock.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.ItemsCallback;
import app.callback.LockCallback;
import app.data.AppEntry;
import app.util.BitmapCache;

import com.dalsafen.applocker.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppListAdapter extends BaseAdapter{

	/**
	 * The caller's list is held as given, so changes made to it by the lock listener show up on
	 * the next redraw.
	 */
	private List<AppEntry> apps;
	private LayoutInflater inflater;
	/**
	 * Receives the requested new lock state and row position from each row tap.
	 */
	private LockCallback lockListener;
	private PackageManager packageManager;
	
	 public AppListAdapter(Context context, List<AppEntry> apps, LockCallback lockListener, ItemsCallback itemsCallback) {
		 
		 this.apps = apps;
		 this.inflater = LayoutInflater.from(context);
		 this.lockListener = lockListener;
		 packageManager = context.getPackageManager();
	}
	   
	   
	@Override
	public AppEntry getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		if(convertView == null){
			
			// Inflated without a parent, so the root layout params from the XML are not applied.
			convertView = this.inflater.inflate(R.layout.block_chat_list_adapter_item, null);
			holder.parent = convertView.findViewById(R.id.parent);
			holder.icon = convertView.findViewById(R.id.app_icon);
			holder.name = convertView.findViewById(R.id.textView_name);
			holder.description = convertView.findViewById(R.id.textView_description);
			holder.lock = convertView.findViewById(R.id.lock);
			// The holder is stored on the row so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}
		else{
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		AppEntry app = apps.get(position);
		holder.name.setText(app.getAppName());
		holder.description.setText(app.getDescription());
		// The position goes on the row view rather than into the listener, so the click handler
		// reads the row's current position.
		holder.parent.setTag(position);
		holder.lock.setChecked(app.isLocked());
		
		try
		 {
			 Bitmap bitmap = BitmapCache.getInstance().get(app.getPackageName());
			 // The icon view is tagged with the package it now shows, so a load finishing after the
			 // row was recycled leaves it alone.
			 holder.icon.setTag(app.getPackageName());
			 if (null == bitmap) {
				 holder.icon.setImageDrawable(null);
				 // Plain execute() runs on AsyncTask's default serial executor, so icon loads here
				 // happen one at a time.
				 new IconLoadTask(holder.icon, app).execute();
			 } else
				 holder.icon.setImageBitmap(bitmap);
		 }
		catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		
		holder.parent.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
			int pos = (Integer) v.getTag();
			// Whether the entry actually changes is up to the listener; the redraw then sets the
			// checkbox from isLocked().
			lockListener.onLockChanged(!apps.get(pos).isLocked(), pos);
			notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder{
		
		RelativeLayout parent;
		ImageView icon;
		TextView name;
		TextView description;
		CheckBox lock;
	}
	
	/**
	 * Holds the view and adapter only weakly, so a pending load does not keep a closed screen in
	 * memory.
	 */
	private class IconLoadTask extends AsyncTask<Void, Void, Bitmap>
	 {
		private WeakReference<ImageView> viewRef;
		private WeakReference<AppListAdapter> adapterRef;
		private AppEntry app;
		
		IconLoadTask(ImageView view, AppEntry app)
		 {
			
			this.app = app;
			viewRef = new WeakReference<>(view);
			adapterRef = new WeakReference<>(AppListAdapter.this);
		 }
		
		@Override
		protected Bitmap doInBackground(Void... params)
		 {
			final String packageName = app.getPackageName();
			Drawable icon = null;
			try
			 {
				// load app icon
				icon = packageManager.getApplicationIcon(packageName);
			 }
			catch (PackageManager.NameNotFoundException e)
			 {
				e.printStackTrace();
				// A package that no longer exists yields no bitmap and nothing is cached.
				return null;
			 }
			
			if (null != icon)
			 {
				Bitmap image = null;
				
				// Plain bitmap icons are used as they are, and adaptive icons are drawn onto a new
				// bitmap at their intrinsic size. Any other drawable type leaves image null, which
				// is still passed to the cache and returned.
				if (icon instanceof BitmapDrawable)
					image = ((BitmapDrawable) icon).getBitmap();
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable)
				 {
					image = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(image);
					icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					icon.draw(canvas);
				 }
				BitmapCache.getInstance().put(packageName, image);
				return image;
			 }
			return null;
		 }
		
		@Override
		protected void onPostExecute(Bitmap result)
		 {
			ImageView image = viewRef.get();
			AppListAdapter adapter = adapterRef.get();
			
			// If the view or adapter has been collected, the view now shows another app, or there
			// is no bitmap, the image is left as it is.
			if (null != image && null != adapter && null != result && app.getPackageName().equals(image.getTag()))
				image.setImageBitmap(result);
		 }
	 }
}
