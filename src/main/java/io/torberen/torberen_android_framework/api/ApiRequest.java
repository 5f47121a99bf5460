package io.torberen.torberen_android_framework.api;

import android.net.Uri;

import io.torberen.torberen_android_framework.Tls12SocketFactory;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * As the Title, this class permits to send http requests.
 * Quite simple, it return the plain string of the server answer.
 */
public class ApiRequest {

    /**
     * Media type. Precise that we will use json format
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Http client built by Tls12SocketFactory
     */
    private final OkHttpClient httpClient;

    /**
     * API URL
     */
    private final String baseUrl;

    /**
     * Request authentication header
     */
    private String credentials = "";

    private ClassLogger logger = new ClassLogger("ApiRequest");

    /**
     * Constructor
     *
     * @param baseUrl Base URL prepended to every route
     */
    public ApiRequest(final String baseUrl) {
        this.baseUrl = baseUrl;
        httpClient = Tls12SocketFactory.getNewHttpClient();
    }

    /**
     * As the title, build a param string prepare for a get request
     *
     * @param params Json object that contain all the get parameters
     * @return The string containing all the params ready for a get request
     */
    private String buildQueryString(final JSONObject params) {
        final Iterator<String> keys = params.keys();
        String query = "?";
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                query = String.format("%s%s=%s&", query, key, Uri.encode(params.getString(key)));
            } catch (final Exception e) {
                // A value that cannot be read as a string still yields "key=", so the key stays in
                // the query.
                query = String.format("%s%s=%s&", query, key, "");
                logger.error("buildQuerryGetParams", "json error", e);
            }
        }
        logger.debug("buildQuerryGetParams", query);
        // Drops the trailing "&" (or the lone "?" when params is empty). For example, {a:1, b:2}
        // builds "?a=1&b=2&" and returns "?a=1&b=2".
        return query.substring(0, query.length() - 1);
    }

    /**
     * Ask for result a request
     *
     * @param request  okHttp3 request with all the params
     * @param callback interface prepare to request data
     */
    private void sendRequest(final Request request, final APIResultCallback callback) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Transport failures that produce no HTTP status are reported with code -1 and
                // null data, so callers can tell them apart from server errors.
                callback.onRequestResult(
                        new RequestException(-1, String.format("request failure: %s", request.url().toString())),
                        null);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final ResponseBody body = response.body();
                final int code = response.code();
                // Only 2xx counts as success; any other status reaches the callback as a
                // RequestException carrying that status, with null data.
                if (body == null || code < 200 || code > 299) {
                    try {
                        logger.info("onResponse", body.string());
                    } catch (final IOException e) {
                        // A body that breaks off does not keep the status from the callback.
                    }
                    final RequestException error = new RequestException(code,
                            String.format("request failure: %s, status code: %d", request.url().toString(), code));
                    callback.onRequestResult(error, null);
                } else {
                    // The body can be read only once, so it is read here and the resulting string
                    // is passed on. The callback runs on an OkHttp worker thread, not the
                    // caller's.
                    final String data;
                    try {
                        data = body.string();
                    } catch (final IOException e) {
                        // The connection dropped while the body was read: a transport failure.
                        onFailure(call, e);
                        return;
                    }
                    logger.debug("request:onResponse", data);
                    callback.onRequestResult(null, data);
                }
            }
        });
    }

    /**
     * Send a Get request
     *
     * @param route    The API route
     * @param params   Params of the request
     * @param callback Interface that return data when we received it
     */
    public void GET(final String route, final JSONObject params, final APIResultCallback callback) {
        // The URL is plain concatenation, so baseUrl and route must supply their own slashes.
        // Until credentials are set, an empty Authorization header is sent.
        final Request request = new Request.Builder()
                .url(String.format("%s%s%s", baseUrl, route, buildQueryString(params)))
                .addHeader("Authorization", credentials)
                .get()
                .build();
        sendRequest(request, callback);
    }

    /**
     * Send a Post request
     *
     * @param route    The API route
     * @param params   Params of the request
     * @param callback Interface that return data when we received it
     */
    public void POST(final String route, final JSONObject params, final APIResultCallback callback) {
        // A fresh mutable map is needed because the overload adds the authorization header to it.
        POST(route, params, new HashMap<String, String>(), callback);
    }

    /**
     * Send a Post request
     *
     * @param route    The API route
     * @param params   Parameters of the request
     * @param headers  Headers of the request, the authorization header is added to them
     * @param callback Interface that return data when we received it
     */
    public void POST(final String route, final JSONObject params, final Map<String, String> headers, final APIResultCallback callback) {
        final RequestBody body = RequestBody.create(params.toString(), JSON_MEDIA_TYPE);

        // Authorization header
        headers.put("authorization", this.credentials);

        final Request request = new Request.Builder()
                .url(String.format("%s%s", baseUrl, route))
                .headers(Headers.of(headers))
                .post(body)
                .build();
        sendRequest(request, callback);
    }

    /**
     * Send a PUT request
     *
     * @param route    The API route
     * @param params   Parameters of the request
     * @param callback Interface that return data when we received it
     */
    public void PUT(final String route, final JSONObject params, final APIResultCallback callback) {
        final RequestBody body = RequestBody.create(params.toString(), JSON_MEDIA_TYPE);
        final Request request = new Request.Builder()
                .url(String.format("%s%s", baseUrl, route))
                .addHeader("Authorization", credentials)
                .put(body)
                .build();
        sendRequest(request, callback);
    }

    /**
     * @return The authorization header value
     */
    public String getCredentials() {
        return credentials;
    }

    /**
     * Stores the header value as given, with no prefix. GET, POST and PUT all use it.
     */
    public void setAuth(final String auth) {
        this.credentials = auth;
        logger.debug("setAuth", "credentials updated");
    }

    /**
     * Set the acces token
     *
     * @param credentials access token
     */
    public void setCredentials(final String credentials) {
        // Adds the "Bearer " prefix, so "abc" is sent as "Bearer abc". This overwrites any value
        // stored by setAuth.
        this.credentials = String.format("Bearer %s", credentials);
        logger.debug("setCredentials", "credentials updated");
    }

    /**
     * Interface that return data
     */
    public interface APIResultCallback {
        /**
         * Exactly one of error and data is non-null.
         */
        void onRequestResult(RequestException error, String data);
    }
}
