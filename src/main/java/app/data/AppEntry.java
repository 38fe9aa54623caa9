/*
 * Serializable model of an app, holding its name, package, description and lock state. Two entries
 * are equal when both their package name and lock state match. hashCode uses only the package
 * name, so equal entries always share a hash, and a locked and an unlocked entry for the same
 * package share a hash while staying unequal.
 */
package app.data;

import java.io.Serializable;

public class AppEntry implements Serializable {

    public String appName;
    public boolean locked;
    public String packageName;
    public String description;

    public AppEntry() {
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppEntry) {
            AppEntry other = (AppEntry) obj;
            // Reads other.packageName directly, so the argument must have a package name set.
            return other.packageName.equals(packageName) && other.locked == locked;
        }
        return false;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int hashCode() {
        int result = 7;
        // For example, package "a" gives 17 * 7 + 97 = 216, and a null package gives 119.
        result = 17 * result + (this.packageName != null ? this.packageName.hashCode() : 0);
        return result;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "name : " + appName + " package name : " + packageName + " isLock " + locked;
    }


}
