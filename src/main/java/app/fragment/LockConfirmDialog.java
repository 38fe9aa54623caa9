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

import b.q.a.a_2;

import com.dalsafen.applocker.R;

import java.lang.ref.WeakReference;

public class LockConfirmDialog extends b.m.a.b_2 {

    /**
     * Static so other code can reach the dialog being shown; weak so a dismissed fragment can
     * still be collected.
     */
    public static WeakReference<LockConfirmDialog> activeInstance;
    public String appName;
    public String packageName;

    public void showDialog(AppCompatActivity activity) {
        W1(activity.x(), "CommonDialogFragment");
    }

    /**
     * Call before showing: the message reads appName when the dialog is built, and the Lock button
     * stores under packageName.
     */
    public void setAppInfo(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    @Override
    public void O0() {
        super.O0();
        AppUtils.dismissFragment(this);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Cleared only while it still points here, so dismissing an older instance leaves a newer
        // registration in place.
        if (activeInstance != null && activeInstance.get() == this) {
            activeInstance = null;
        }
        AppUtils.dismissFragment(this);
        // Close the host activity once the dialog is gone
        if (r() != null && !r().isFinishing()) {
            r().finish();
        }
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
        activeInstance = new WeakReference<>(this);
    }

    @Override
    public Dialog S1(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(r());
            builder.setTitle(M().getString(R.string.app_name));
            builder.setIcon(M().getDrawable(R.mipmap.ic_launcher));
            // With appName "Maps" the message ends in " Maps ?"; an unset name shows as " null ?".
            String appName = " " + this.appName + " ?";
            builder.setMessage(M().getString(R.string.lock_confirm) + appName);
            builder.setPositiveButton(R.string.lock, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    new AppDataManager(r()).updateLock(packageName, true);
                    a_2.b(r()).d(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
                    AppUtils.dismissFragment(LockConfirmDialog.this);
                }
            });
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog12, int which) {
                    AppUtils.dismissFragment(LockConfirmDialog.this);
                }
            });

            dialog = builder.create();
            // Only the buttons or back close the dialog; a tap outside does not.
            dialog.setCanceledOnTouchOutside(false);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return dialog;
    }

}
