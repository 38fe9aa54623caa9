/*
 * Constants naming the usage, overlay and accessibility permissions, plus NONE.
 */
package app.util;

public enum PermissionType {
    USAGE_PERMISSION, OVERLAY_PERMISSION,ACCESSIBILITY_PERMISSION,NONE
}
