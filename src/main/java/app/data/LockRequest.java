/*
 * Plain holder pairing a package name with the lock state requested for it.
 */
package app.data;

public class LockRequest {
    public String packageName;
    public boolean locked;

    public LockRequest(String pkg, boolean lock) {
        this.packageName = pkg;
        this.locked = lock;
    }
}
