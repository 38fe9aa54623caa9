/*
 * Seven outcome constants; each one's ordinal follows its declaration order.
 */
package app.util;

public enum ResultStatus {
    SUCCESS, EOF_SUCCESS, FAILED, INTERRUPTED, ERROR ,FALIURE, MALICIOUS;
}
