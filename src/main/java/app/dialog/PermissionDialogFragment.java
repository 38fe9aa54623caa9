/*
 * Shows a bottom sheet whose icon, title and message come from a PermissionDialogData, with an
 * Allow button and an optional Cancel button. Allow branches on the data's type to record
 * preferences and open the matching system settings screen, then runs the optional callback.
 * Either button dismisses the sheet, and the sheet also dismisses itself whenever it is paused, so
 * leaving for a settings screen closes it. The static
 * AccessibilityServiceHandler.pendingHomeLaunch flag is cleared each time the sheet's view is
 * created and set only by the accessibility branch.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.PermissionDialogData;
import app.util.AppPrefs;
import app.util.AppUtils;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.service.AccessibilityServiceHandler;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.lang.ref.WeakReference;

public class PermissionDialogFragment extends BottomSheetDialogFragment implements OnClickListener {
    /**
     * Points at this fragment from onCreate until onDismiss clears it.
     */
    public WeakReference<PermissionDialogFragment> dialogRef;
    public PermissionDialogData info;

    /**
     * The data arrives through the constructor rather than through fragment arguments.
     */
    public PermissionDialogFragment(PermissionDialogData data) {
        this.info = data;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same object, and so its info field, across
        // configuration changes.
        setRetainInstance(true);
        this.dialogRef = new WeakReference<>(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_dialog, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AccessibilityServiceHandler.pendingHomeLaunch = false;
        view.findViewById(R.id.btnAllowPermission).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(this.info.iconResId);
        ((TextView) view.findViewById(R.id.title)).setText(this.info.title);
        ((TextView) view.findViewById(R.id.msg)).setText(this.info.message);
        // Cancel exists only when showCancel is set.
        view.findViewById(R.id.btnCancel).setVisibility(this.info.showCancel ? View.VISIBLE : View.GONE);
        // When showCancel is false, back presses and touches outside do not close the sheet, so
        // Allow is the only way out.
        setCancelable(this.info.showCancel);
    }

    public void onClick(View view) {
        // Clicks that arrive after the fragment is detached are ignored entirely, so the sheet is
        // not dismissed for them either.
        if (!isDetached()) {
            // This runs for both buttons, including Cancel.
            AppUtils.markPermissionClick(getActivity());
            if (view.getId() == R.id.btnAllowPermission) {
                switch (this.info.type) {
                    case USAGE_PERMISSION:
                        AppUtils.startWatchingAppOps(getActivity(), true);
                        AppPrefs.setUsagePermission(!AppUtils.isKitKat());
                        startActivity(this.info.intent);
                        break;
                    case OVERLAY_PERMISSION:
                        AppUtils.startWatchingAppOps(getActivity(), false);
                        AppPrefs.setOverlayPermission(!AppUtils.isKitKat());
                        // The result comes back to this fragment under request code 1010.
                        startActivityForResult(this.info.intent, 1010);
                        break;
                    case ACCESSIBILITY_PERMISSION:
                        // Set before leaving for the accessibility settings screen; onViewCreated sets it
                        // back to false on the next show.
                        AccessibilityServiceHandler.pendingHomeLaunch = true;
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        break;
                    default:
                        break;
                }
                // The callback runs only after Allow, never after Cancel, and it runs before the
                // sheet is dismissed.
                if (this.info.callback != null) {
                    this.info.callback.run();
                }
            }
            // Both buttons end here, so any accepted click closes the sheet.
            dismiss();
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The reference is cleared only while it still points at this instance.
        if (this.dialogRef != null && this.dialogRef.get() == this) {
            this.dialogRef = null;
        }
    }

    public void onPause() {
        super.onPause();
        // Allowing state loss lets the dismiss go through even when the activity's state has
        // already been saved.
        dismissAllowingStateLoss();
    }
}
