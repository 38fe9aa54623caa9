/*
 * Asks the user to confirm locking one app and records the answer. setAppInfo must be called
 * before the dialog is shown, since onCreateDialog reads appName; a null name is printed as
 * "null". Confirming stores the lock through AppDataManager and sends a local MODIFY_APPS
 * broadcast. A static weak reference exposes the instance currently showing. Any dismissal also
 * finishes the host activity.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppDataManager;
import app.util.AppUtils;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsafen.applocker.R;

import java.lang.ref.WeakReference;

public class LockConfirmDialog extends DialogFragment {

    /**
     * This is set in onCreate and cleared on dismiss. The weak reference does not keep a dismissed
     * dialog alive.
     */
    public static WeakReference<LockConfirmDialog> activeInstance;
    public String appName;
    public String packageName;

    public void showDialog(AppCompatActivity activity) {
        show(activity.getSupportFragmentManager(), "CommonDialogFragment");
    }

    public void setAppInfo(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.dismissFragment(this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The reference is cleared only if it still points to this dialog, so a newer instance
        // created meanwhile stays registered.
        if (activeInstance != null && activeInstance.get() == this) {
            activeInstance = null;
        }
        AppUtils.dismissFragment(this);
        // Close the host activity once the dialog is gone
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = new WeakReference<>(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If a resource lookup throws NotFoundException, this stays null and no dialog is built.
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
            // For example, with appName "Notes", the message is the lock_confirm text followed by
            // " Notes ?".
            String appNameSuffix = " " + this.appName + " ?";
            builder.setMessage(getResources().getString(R.string.lock_confirm) + appNameSuffix);
            builder.setPositiveButton(R.string.lock, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    new AppDataManager(getActivity()).updateLock(packageName, true);
                    // Receivers registered for this action learn that the locked set changed and
                    // can refresh their lists.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
                    AppUtils.dismissFragment(LockConfirmDialog.this);
                }
            });
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    AppUtils.dismissFragment(LockConfirmDialog.this);
                }
            });

            dialog = builder.create();
            // A tap outside does not close the dialog, so the user must pick a button; the back
            // key can still cancel it.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return dialog;
    }

}
