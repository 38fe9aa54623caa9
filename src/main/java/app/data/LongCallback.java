/*
 * Callback taking a long; the insert tasks in AppDataManager always pass it 0.
 */
package app.data;

public interface LongCallback {
    void onResult(long data);
}
