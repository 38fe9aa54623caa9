/*
 * Four constants naming settings sections; each one's ordinal follows its declaration order.
 */
package app.util;

public enum SettingsSection {
    SECURITY,LOCKED_APPS,SWITCH_LOCK,UNLOCKED_APPS
}
