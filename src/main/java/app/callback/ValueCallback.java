/*
 * Generic single-method callback that hands one value of type T to a listener.
 */
package app.callback;

public interface ValueCallback<T> {
    void onValue(T t);
}
