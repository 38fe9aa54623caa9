package app.pincode.managers;

import app.util.AppPrefs;

/**
 * One session of a pin screen. The PIN is the app's passcode, the one AppPrefs stores, so every
 * pin screen checks the passcode the user set.
 */
public class LockSession {

    public final LockManager manager;
    public boolean active;

    public LockSession(LockManager manager) {
        this.manager = manager;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void start() {
        active = true;
    }

    /**
     * True once a PIN is set.
     */
    public boolean isEnabled() {
        return !AppPrefs.getStoredPasscode().isEmpty();
    }

    public boolean verifyPin(String pin) {
        return pin != null && pin.equals(AppPrefs.getStoredPasscode());
    }

    /**
     * A null PIN removes the stored one.
     */
    public void savePin(String pin) {
        AppPrefs.setStoredPasscode(pin);
    }

    /**
     * Ends the session; the next pin screen starts a new one.
     */
    public void close() {
        active = false;
        if (manager.session == this)
            manager.session = null;
    }
}
