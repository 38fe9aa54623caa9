/*
 * Callback reporting a new locked state together with the position it applies to.
 */
package app.callback;

public interface LockCallback {
    void onLockChanged(boolean locked, int position);
}
