package app.pincode.interfaces;

import android.app.Activity;

/**
 * Hears the pause and resume of the pin activities.
 */
public interface ActivityLifecycleListener {

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);
}
