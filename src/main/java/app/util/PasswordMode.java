/*
 * Modes passed to the lock screens; SettingsFragment sends CHANGE_PASSWORD under lock_type.
 */
package app.util;

public enum PasswordMode {
    UNLOCK,CHANGE_PASSWORD,CONFIRM_PASSWORD,CREATE_PASSWORD,UPDATE_TEXT
}
