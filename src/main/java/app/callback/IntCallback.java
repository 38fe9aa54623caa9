/*
 * Single-method callback that receives one int result, such as a count.
 */
package app.callback;

public interface IntCallback {
    void onResult(int result);
}
