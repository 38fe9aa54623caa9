/*
 * Describes one permission prompt, where the type picks the Allow action, the other fields fill
 * the sheet, and callback runs after Allow.
 */
package app.data;

import android.content.Intent;

import app.util.PermissionType;

public class PermissionDialogData {
    public PermissionType type;
    public int iconResId;
    public Intent intent;
    public String title;
    public String message;
    public Runnable callback;
    public boolean showCancel = false;
}
