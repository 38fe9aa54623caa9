/*
 * Drives a RecyclerView of installed apps with a search filter, section headers, a lock toggle and
 * one promoted-app block. It keeps two lists: the displayed list, which is the caller's own list,
 * and a private full copy. filterApps rebuilds the displayed list from the full copy and signals
 * the ItemsCallback. On each bind, the row gets its icon from BitmapCache, or from a parallel
 * IconLoadTask on a cache miss. It shows a category header when the category changes from the row
 * above, and shows the promoted app only at adPosition. Row taps go to the LockCallback, as in the
 * list adapter.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.StoreLauncher;
import app.callback.ItemsCallback;
import app.callback.LockCallback;
import app.data.AppInfo;
import app.util.AppUtils;
import app.util.BitmapCache;

import com.dalsafen.applocker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself; filterApps clears and refills it in place, so the caller sees the
     * filtered contents.
     */
    private List<AppInfo> apps;
    /**
     * Source for every filter pass; a separate copy, so clearing the displayed list does not lose
     * it.
     */
    private List<AppInfo> fullList;
    private LockCallback lockListener;
    private ItemsCallback searchCallback;
    private PackageManager packageManager;
    private Context context;

    /**
     * Set from outside; the promoted block appears only on the row at this index, and only if it
     * is above 0.
     */
    public int adPosition;

    /**
     * Keeps the entries whose name contains the query, ignoring case. For example, "ma" keeps both
     * "Maps" and "Gmail". Any exception is printed and the list may then be left partly filled.
     */
    public void filterApps(String name) {
        try {
            apps.clear();
            // A null or empty query restores the full list.
            if (TextUtils.isEmpty(name)) {
                apps.addAll(fullList);
            } else {
                for (int i = 0; i < fullList.size(); i++) {
                    if (fullList.get(i).getAppName().toLowerCase().contains(name.toLowerCase())) {
                        apps.add(fullList.get(i));
                    }
                }
            }
            notifyDataSetChanged();
            // Notifies the callback with an empty string and null after every filter pass.
            searchCallback.onItems("", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AppRecyclerAdapter(Context context, List<AppInfo> apps, LockCallback lockListener, ItemsCallback itemsCallback) {

        this.context = context;
        this.apps = apps;
        // Copied here so the full list survives the first clear() in filterApps.
        this.fullList = new ArrayList<>(apps);
        LayoutInflater.from(context);
        this.lockListener = lockListener;
        searchCallback = itemsCallback;
        packageManager = context.getPackageManager();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_chat_list_adapter_item, parent, false);
        return new AppCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final AppCardViewHolder viewHolder = (AppCardViewHolder) holder;

        AppInfo app = apps.get(position);
        viewHolder.name.setText(app.getAppName());
        viewHolder.description.setText(app.getDescription());
        viewHolder.parent.setTag(position);
        viewHolder.lock.setChecked(app.isLocked());

        try {
            Bitmap bitmap = BitmapCache.getInstance().get(app.getPackageName());
            // The icon view is tagged with the package it now shows, so a load finishing after the
            // holder was rebound leaves it alone.
            viewHolder.appIcon.setTag(app.getPackageName());
            if (null == bitmap) {
                viewHolder.appIcon.setImageDrawable(null);
                // Uses the thread pool, so several icons load in parallel instead of one after
                // another.
                new IconLoadTask(viewHolder.appIcon, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                viewHolder.appIcon.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        viewHolder.parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                // Sends the inverted current state; the redraw shows whatever the listener left in
                // isLocked().
                lockListener.onLockChanged(!apps.get(pos).isLocked(), pos);
                notifyDataSetChanged();
            }
        });

        // Looked up on every bind, so installing the promoted app hides its block on the next
        // redraw.
        final AdInfo adInfo = getAdInfo();
        // With adPosition 3 the block shows only on row 3; with adPosition 0 it never shows. The
        // hide branch matters because holders are reused.
        if (null == adInfo || position <= 0 || position != adPosition) {
            viewHolder.adContainer.setVisibility(View.GONE);
        } else {
            viewHolder.adName.setText(adInfo.getTitle());
            viewHolder.adDescription.setText(adInfo.getDescription());
            viewHolder.adIcon.setImageResource(adInfo.getIconRes());
            viewHolder.adContainer.setVisibility(View.VISIBLE);
        }


        // Set even when the block is hidden, hence the null check inside.
        viewHolder.adContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //handle ad click here
                if (null == adInfo) return;
                StoreLauncher.open(context, adInfo.getPackageName(), false);
            }
        });

        // Assumes rows are grouped by category. Categories SECURITY, SECURITY, UNLOCKED_APPS give
        // headers on rows 0 and 2 only.
        if (position != 0 && apps.get(position).getCategory().equals(apps.get(position - 1).getCategory())) {
            viewHolder.headerTitle.setVisibility(View.GONE);
        } else {
            viewHolder.headerTitle.setVisibility(View.VISIBLE);
            switch (apps.get(position).getCategory()) {
                case UNLOCKED_APPS:
                    viewHolder.headerTitle.setText(context.getString(R.string.general));
                    break;
                case SECURITY:
                    viewHolder.headerTitle.setText(context.getString(R.string.Recommended));
                    break;
                // Other categories keep a visible header with empty text.
                default:
                    viewHolder.headerTitle.setText("");
                    break;
            }
        }
    }

    // first promoted app that is not installed yet, or null
    private AdInfo getAdInfo() {
        // The four arrays are matched by index, so both string resource arrays need at least two
        // entries in the same order as these packages.
        final String[] packages = new String[]{"com.dalsafen.kidsnumbergame", "com.dalsafen.abcddrawing"};
        final int[] icons = new int[]{R.drawable.kidsmaths_icon, R.drawable.abc_icon};
        final String[] titles = context.getResources().getStringArray(R.array.ads_app_name);
        final String[] descriptions = context.getResources().getStringArray(R.array.ads_app_des);

        for (int i = 0; i < 2; i++)
            if (!AppUtils.isPackageInstalled(context, packages[i]))
                return new AdInfo(titles[i], descriptions[i], packages[i], icons[i]);

        return null;
    }

    /**
     * Only the filter source changes; the displayed rows stay as they are until the next
     * filterApps call.
     */
    public void replaceFullList(List<AppInfo> apps) {
        fullList.clear();
        fullList.addAll(apps);
    }

    /**
     * Every row has the same type, because one layout holds the app row, the header and the
     * promoted block.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        return 1;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private static class AdInfo {
        private String description, title, packageName;
        private int iconRes;

        public AdInfo(String title, String description, String packageName, int iconRes) {
            this.title = title;
            this.description = description;
            this.packageName = packageName;
            this.iconRes = iconRes;
        }

        public String getDescription() {
            return description;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Binds the app row, header and promoted-block views from the single item layout.
     */
    private class AppCardViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout parent;
        ImageView appIcon, adIcon;
        TextView name, adDescription, adName;
        TextView description;
        CheckBox lock;

        LinearLayout adContainer;
        TextView headerTitle;

        AppCardViewHolder(View ad_appView) {
            super(ad_appView);
            parent = ad_appView.findViewById(R.id.parent);
            appIcon = ad_appView.findViewById(R.id.app_icon);
            adIcon = ad_appView.findViewById(R.id.app_icon_other);
            name = ad_appView.findViewById(R.id.textView_name);
            adName = ad_appView.findViewById(R.id.textView_name_);
            adDescription = ad_appView.findViewById(R.id.textView_des);
            headerTitle = ad_appView.findViewById(R.id.headerTitle);
            description = ad_appView.findViewById(R.id.textView_description);
            lock = ad_appView.findViewById(R.id.lock);
            adContainer = ad_appView.findViewById(R.id.adnag);
        }
    }

    /**
     * Same flow as the list adapter's loader, but conversion errors are caught and logged, and the
     * result is returned even when null.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<ImageView> viewRef;
        private WeakReference<AppRecyclerAdapter> adapterRef;
        private AppInfo app;

        IconLoadTask(ImageView view, AppInfo app) {

            this.app = app;
            viewRef = new WeakReference<>(view);
            adapterRef = new WeakReference<>(AppRecyclerAdapter.this);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            final String packageName = app.getPackageName();
            Drawable icon = null;
            try {
                // load app icon
                icon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            Bitmap image = null;
            try {
                if (null != icon) {
                    AppUtils.writeLogAndPrint("Adapter is instance of BitmapDrawable " + (icon instanceof BitmapDrawable) + " Or instance of AdaptiveIconDrawable  " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable));
                    if (icon instanceof BitmapDrawable)
                        image = ((BitmapDrawable) icon).getBitmap();
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
                        image = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(image);
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                    }
                    // The cache gets an entry for every non-null drawable, including a null bitmap
                    // for unsupported drawable types.
                    BitmapCache.getInstance().put(packageName, image);
                } else {
                    AppUtils.writeLogAndPrint("Adapter icon drawable is null ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.writeLogAndPrint("Adapter icon loading exception " + e.getMessage());
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView image = viewRef.get();
            AppRecyclerAdapter adapter = adapterRef.get();
            // If the view or adapter has been collected, the view now shows another app, or there
            // is no bitmap, the image is left as it is.
            if (null != image && null != adapter && null != result && app.getPackageName().equals(image.getTag()))
                image.setImageBitmap(result);
        }
    }
}
