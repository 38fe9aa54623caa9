/*
 * Callback pair reporting that a user either confirmed or cancelled an action.
 */
package app.callback;

public interface ActionListener {
    void onAction();

    void onCancel();
}
