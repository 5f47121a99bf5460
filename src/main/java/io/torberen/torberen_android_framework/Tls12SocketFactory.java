/*
 * Builds OkHttp clients whose HTTPS connections are limited to TLS 1.2 and which still allow
 * unencrypted HTTP through the cleartext spec. One configured client is held statically, and every
 * client handed out is derived from it.
 */
package io.torberen.torberen_android_framework;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * Hands out the OkHttp clients of the SDK. HTTPS connections use TLS 1.2 only; certificates are
 * checked against the platform's default trust store.
 */
public class Tls12SocketFactory {
    /**
     * Starts from the modern TLS spec and narrows only its protocol versions, to TLS 1.2.
     */
    private static final ConnectionSpec TLS_1_2 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .build();

    /**
     * Callers ask for a new client per request, so every client shares one connection pool and
     * dispatcher.
     */
    private static final OkHttpClient shared = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(TLS_1_2, ConnectionSpec.CLEARTEXT))
            .build();

    public static OkHttpClient getNewHttpClient() {
        // newBuilder gives a distinct client that keeps the shared one's connection pool,
        // dispatcher and connection specs.
        return shared.newBuilder().build();
    }
}
