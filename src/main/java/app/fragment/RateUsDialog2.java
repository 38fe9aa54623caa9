/*
 * Shows a full-width, untitled dialog with three buttons asking the user to rate the app. Each
 * button writes AppPrefs values, dismisses the dialog and finishes the host activity. Dismissing
 * it any other way also finishes the activity. A static weak reference points to the most recently
 * created instance and is cleared on dismiss only if it still points to that instance.
 */
package app.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppPrefs;
import app.util.AppUtils;

import androidx.fragment.app.DialogFragment;

import com.dalsafen.applocker.R;

import java.lang.ref.WeakReference;

public class RateUsDialog2 extends DialogFragment {


    /**
     * Weak, so this static field does not keep a dismissed dialog alive. It is set in onCreate.
     */
    public static WeakReference<RateUsDialog2> instance;

    @Override
    public void onResume() {
        // Widens the window to the full width on each resume. getDialog() must be non-null here.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_app, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn_remind_later = view.findViewById(R.id.btn_remind_later);
        Button btn_alreadygive = view.findViewById(R.id.btn_alreadygive);
        Button btn_rate_us = view.findViewById(R.id.btn_rate_us);

        setCancelable(true);

        btn_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores -1 as the rate time, the same as the already-rated button, before opening
                // the store.
                AppPrefs.setRateAppMillis(-1L);
                // The market: scheme opens the installed store app. If no activity handles it, the
                // catch block below opens the store's web page instead.
                final Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(marketIntent);
                    AppUtils.dismissFragment(RateUsDialog2.this);
                    getActivity().finish();
                } catch (ActivityNotFoundException e) {
                    // The fallback start is not guarded, and it finishes the activity without
                    // calling dismissFragment first.
                    marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                    startActivity(marketIntent);
                    getActivity().finish();
                }
            }
        });

        btn_alreadygive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs.setRateAppMillis(-1L);
                // Sets the lock time to 200 ms from now. The rate button does not set it.
                AppPrefs.setLockTime(System.currentTimeMillis() + 200);
                AppUtils.dismissFragment(RateUsDialog2.this);
                getActivity().finish();
            }
        });

        btn_remind_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the already-rated button, except the rate time is left unchanged.
                AppPrefs.setLockTime(System.currentTimeMillis() + 200);
                AppUtils.dismissFragment(RateUsDialog2.this);
                getActivity().finish();
            }
        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog gets its content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void show(AppCompatActivity act) {
        show(act.getSupportFragmentManager(), "RateUsDialog");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the reference only when it points to this dialog, so a newer dialog's reference
        // is kept.
        if (instance != null && instance.get() == this)
            instance = null;
        AppUtils.dismissFragment(this);
        // Also covers dismissal by the back key or an outside tap. The isFinishing check avoids
        // finishing an activity a button has already finished.
        if (null != getActivity() && !getActivity().isFinishing())
            getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment across configuration changes, so the dialog is not recreated with a
        // new instance.
        setRetainInstance(true);
        instance = new WeakReference<>(RateUsDialog2.this);
    }


}
