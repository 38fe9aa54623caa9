/*
 * Abstract base for a PIN screen held in a View (overlayView) rather than an Activity. It takes
 * the same keypad, click and fingerprint callbacks and leaves creating, showing, hiding and laying
 * out the overlay to subclasses. Its inner CustomLayout rebuilds the overlay when the screen
 * orientation changes and keeps the last orientation in the shared orientation field.
 */
package com.lib.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import app.pincode.interfaces.KeyboardButtonClickedListener;
import app.pincode.managers.FingerprintHelper;

public abstract class AppLockActivityOverLay implements KeyboardButtonClickedListener, View.OnClickListener, FingerprintHelper.Callback {


    public View overlayView;
    public int orientation;

    public abstract boolean isOverlayVisible();


    public abstract void hideOverlay();

    public abstract void showOverlay();

    public abstract void createOverlay(final Context context, final String packageName, final int pinType);

    @TargetApi(Build.VERSION_CODES.M)
    public abstract void updateLayout(final int mode);


    public class CustomLayout extends LinearLayout {

        protected CustomLayout(Context context) {
            super(context);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Configuration changes that keep the same orientation leave the overlay alone.
            if (orientation == newConfig.orientation)
                return;

            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE)
                overlayView.setVisibility(View.GONE);
            // The new orientation is recorded before the rebuild. The overlay view stays hidden
            // through hideOverlay, showOverlay and updateLayout(0) and is shown again afterwards.
            orientation = newConfig.orientation;
            hideOverlay();
            showOverlay();
            updateLayout(0);
            if (overlayView != null && overlayView.getVisibility() == View.GONE)
                overlayView.setVisibility(View.VISIBLE);
        }
    }


}
