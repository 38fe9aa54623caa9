/*
 * Callback that LoadAppsTask invokes on the main thread with the loaded AppInfo list.
 */
package app.data;

import java.util.List;

public interface AppsLoadedCallback {
    void onAppsLoaded(List<AppInfo> list);
}
