package app.pincode.managers;

import android.content.Context;

import com.lib.managers.AppLockActivity;

/**
 * Holds the one lock session of the pin screens. getSession() is null until initialize and again
 * after the session closes.
 */
public class LockManager {

    public static LockManager instance;
    public LockSession session;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /**
     * Starts a new session for the given pin screen; the PIN itself lives in AppPrefs.
     */
    public void initialize(Context context, Class<? extends AppLockActivity> activityClass) {
        session = new LockSession(this);
    }

    public LockSession getSession() {
        return session;
    }
}
