/*
 * Row model that AppDatabase reads from and writes to the Apps table, with the SettingsSection the
 * app belongs to kept in category. A new instance belongs to UNLOCKED_APPS until setCategory
 * changes it. Equality always compares package names, and also compares lock state unless
 * onlyPkgCheck is set. hashCode uses only the package name, so it agrees with equals in both
 * modes.
 */
package app.data;

import app.util.SettingsSection;

public class AppInfo {

    public String appName;
    public boolean locked;
    public String packageName;
    public String description;
    public boolean onlyPkgCheck;
    /**
     * This default section is what insertApp serializes into HeaderType when a caller never sets
     * one.
     */
    public SettingsSection category = SettingsSection.UNLOCKED_APPS;

    public AppInfo() {
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public SettingsSection getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isOnlyPkgCheck() {
        return onlyPkgCheck;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppInfo) {
            AppInfo other = (AppInfo) obj;
            // Only this object's onlyPkgCheck decides the mode; the argument's flag is not read.
            if (onlyPkgCheck) {
                return other.packageName.equals(packageName);
            }
            return other.packageName.equals(packageName) && other.locked == locked;
        }
        return false;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(SettingsSection category) {
        this.category = category;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOnlyPkgCheck(boolean onlyPkgCheck) {
        this.onlyPkgCheck = onlyPkgCheck;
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

    /**
     * Sets the same field as setOnlyPkgCheck.
     */
    public void setPkgCheckFlag(boolean onlyPkg) {
        this.onlyPkgCheck = onlyPkg;
    }

    @Override
    public String toString() {
        return "name : " + appName + " package name : " + packageName + " isLock " + locked;
    }


}
