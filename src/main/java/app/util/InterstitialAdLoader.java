package app.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.ui.IAdShowingActivity;

public class InterstitialAdLoader {

    public Context context;
    public c.f.b.d.a.k interstitialAd;

    public InterstitialAdLoader(Context context) {

        this.context = context;
    }

    /**
     * Without network or Play services, onClosed runs at once and no ad is requested. An exception
     * during setup is only printed, and onClosed then never runs.
     */
    public void showInterstitial(Runnable onClosed, boolean showNow) {

        try {
            if (!AppUtils.isNetworkAvailable(context) || !AppUtils.checkPlayServices(context)) {
                if (onClosed != null)
                    onClosed.run();
                return;
            }

            interstitialAd = new c.f.b.d.a.k(context);
            interstitialAd.f(context.getString(R.string.ad_interstitial_unit_id));
            c.f.b.d.a.e_2 adRequest = new c.f.b.d.a.e_2.a_2().d();
            interstitialAd.c(adRequest);
            interstitialAd.d(new c.f.b.d.a.c_2() {

                @Override
                public void V() {
                    super.V();
                    // With showNow false the ad is shown from here. With true it is handed to the
                    // application and IAdShowingActivity opens with NEW_TASK, since context need
                    // not be an activity.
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
                public void C() {
                    super.C();

                    // Without a callback, the stored current-millis value is set to now plus 1000
                    // ms.
                    if (onClosed != null)
                        onClosed.run();
                    else
                        AppPrefs.setCurrentMilli(System.currentTimeMillis() + 1000);

                    Constants.lastInterstitialTime = AppUtils.getTimeAfterSeconds(3);
                }

                @Override
                public void I(c.f.b.d.a.l loadAdError) {
                    super.I(loadAdError);
                    if (Constants.debugMode) {
                        Toast.makeText(context, "onAdFailedToLoad " + loadAdError.c(), Toast.LENGTH_SHORT).show();
                    }

                    // A load failure still runs onClosed, so callers continue without an ad.
                    if (onClosed != null)
                        onClosed.run();
                }

                @Override
                public void W() {
                    super.W();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing unless an ad exists and its b() check passes.
     */
    public final void showLoadedAd() {
        if (interstitialAd != null && interstitialAd.b())
            interstitialAd.i();
    }


}
