/*
 * Loads one interstitial ad through the Google Mobile Ads SDK and either shows it here or hands it
 * to IAdShowingActivity to show. With no network, or when the Play Services check fails,
 * showInterstitial skips the ad and runs onClosed at once. Otherwise each call requests a fresh ad
 * and replaces the interstitialAd field that showLoadedAd reads. onClosed runs when the ad closes
 * or fails to load, so the caller's flow resumes in either case.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.IAdShowingActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAdLoader {

    public Context context;
    public InterstitialAd interstitialAd;

    public InterstitialAdLoader(Context context) {

        this.context = context;
    }

    public void showInterstitial(Runnable onClosed, boolean showNow) {

        try {
            if (!AppUtils.isNetworkAvailable(context) || !AppUtils.checkPlayServices(context)) {
                if (onClosed != null)
                    onClosed.run();
                return;
            }

            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.ad_interstitial_unit_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // With showNow false the ad is shown here. With showNow true it is stored on
                    // the application object and IAdShowingActivity is started with NEW_TASK,
                    // which lets a non-activity context start it.
                    if (!showNow) {
                        showLoadedAd();
                    } else {
                        UILApplication.getInstance().interstitialAd = interstitialAd;
                        Intent intent = new Intent(context, IAdShowingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // With no callback, the current-milli pref is set to one second after the
                    // close.
                    if (onClosed != null)
                        onClosed.run();
                    else
                        AppPrefs.setCurrentMilli(System.currentTimeMillis() + 1000);

                    Constants.lastInterstitialTime = AppUtils.getTimeAfterSeconds(3);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (Constants.debugMode) {
                        Toast.makeText(context, "onAdFailedToLoad " + loadAdError.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    if (onClosed != null)
                        onClosed.run();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                }
            });

        } catch (Exception e) {
            // An exception here is only printed, and onClosed is not run.
            e.printStackTrace();
        }


    }

    /**
     * Does nothing unless an ad exists and has loaded.
     */
    public final void showLoadedAd() {
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }


}
