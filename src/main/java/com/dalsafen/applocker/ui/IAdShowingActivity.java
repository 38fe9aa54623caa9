/*
 * Shows the application's preloaded interstitial in a full-screen, title-less activity if that ad
 * is loaded, keeping UILApplication.adShowing true while it is up. When the ad closes, it clears
 * the flag, stores a next-ad time 7200 seconds (two hours) ahead, and finishes this activity along
 * with its affinity stack.
 */
package com.dalsafen.applocker.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;

import app.util.AppPrefs;
import app.util.AppUtils;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;

public class IAdShowingActivity extends AppCompatActivity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLanguage(this);
        // The window flags and no-title feature are requested before setContentView, since
        // requestFeature must come before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_i_ad_showing);


        //hide going back
        getSupportActionBar().hide();



        try {

            // Set before showing; both onAdClosed and onStop reset it.
            UILApplication.getInstance().adShowing = true;

            if (UILApplication.getInstance().interstitialAd != null && UILApplication.getInstance().interstitialAd.isLoaded()) {
                UILApplication.getInstance().interstitialAd.show();
                UILApplication.getInstance().interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        UILApplication.getInstance().adShowing = false;
                        AppPrefs.setAdInterval(AppUtils.getTimeAfterSeconds(7200));
                        closeActivity();
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void closeActivity() {
        try {
            IAdShowingActivity.this.finish();
            // finishAffinity also finishes the activities below this one that share its affinity.
            finishAffinity();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the flag whenever the activity is hidden, even if the ad never closed.
        UILApplication.getInstance().adShowing = false;
    }
}
