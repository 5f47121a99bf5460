/*
 * Joins the method and the detail with " : ", so method "a" and message "b" give the message "a :
 * b".
 */
package io.torberen.torberen_android_framework;

/**
 * Thrown by SCClient when a call cannot be made; the message names the SCClient method.
 */
public class SCClientException extends Exception {
    public SCClientException(String method, String message) {
        super(method + " : " + message);
    }
}
