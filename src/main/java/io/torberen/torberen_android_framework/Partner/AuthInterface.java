/*
 * Single-method callback that reports an exception, or an API key with its token.
 */
package io.torberen.torberen_android_framework.Partner;

public interface AuthInterface
{
    void onAuthToken(Exception e, String torberenApiKey, String token);
}
