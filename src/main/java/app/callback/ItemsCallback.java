/*
 * Callback that receives a list of AppInfo together with the constraint that produced it.
 */
package app.callback;

import app.data.AppInfo;

import java.util.List;

public interface ItemsCallback {
    void onItems(CharSequence constraint, List<AppInfo> items);
}
