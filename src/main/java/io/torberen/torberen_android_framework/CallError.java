/*
 * Holds the numeric code and the text of one error reported to a client listener.
 */
package io.torberen.torberen_android_framework;

/**
 * Error reported by the service to SCClientListener.onError.
 */
public class CallError {
    final int errorCode;
    final String detail;

    public CallError(int errorCode, String detail) {
        this.errorCode = errorCode;
        this.detail = detail;
    }
}
