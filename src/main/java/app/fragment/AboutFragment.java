package app.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.Constants;

import com.dalsafen.applocker.R;

import java.util.Calendar;

public class AboutFragment extends Fragment {
    public TextView version;
    public TextView url;
    public ImageView rate;
    public TextView copyright;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.about);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's menu items so this screen shows none; it is called only because
        // onCreateView turns on setHasOptionsMenu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.about, container, false);
        try {
            setHasOptionsMenu(true);
            version = layout.findViewById(R.id.app_version);
            url = layout.findViewById(R.id.url);
            copyright = layout.findViewById(R.id.copyright);
            rate = layout.findViewById(R.id.rate_me);
            Calendar calendar = Calendar.getInstance();
            copyright.setText(getResources().getString(R.string.copyright, String.valueOf(calendar.get(Calendar.YEAR))));
            version.setText(String.valueOf(" : " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
            url.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openUrl(AboutFragment.this.getActivity(), Constants.PRIVACY_POLICY_URL);
                }
            });

            rate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The store link is built from the running package's name, so it opens the
                    // listing for whatever package this is.
                    AppUtils.openUrl(AboutFragment.this.getActivity(), "http://play.google.com/store/apps/details?id=" + AboutFragment.this.getActivity().getPackageName());
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return layout;
    }
}
