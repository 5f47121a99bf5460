/*
 * Runs the LiveChat sign-in, keeps the token and app ID in private preferences, and turns them
 * into a Torberen API key. getAuthToken either uses a stored token and app ID directly or opens
 * this activity, whose web view returns them to onLiveChatToken for storing. Both paths end in
 * fetchApiKey, which reads the key from the license properties and reports through authCallback. A
 * 401 there, or from the rich-message post behind sendCallingCard, triggers refreshToken and one
 * retry with the newly stored token. The retry counters are static, so overlapping requests share
 * them.
 */
package io.torberen.torberen_android_framework.Partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;

import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.api.ApiRequest;
import io.torberen.torberen_android_framework.api.RequestException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the login web view; its static methods share one callback and one preferences file named
 * "torberen".
 */
public class Partner2Activity extends Activity implements AuthWebView.LiveChatTokenListener
{
    private final static ClassLogger logger = new ClassLogger("WebAuthActivity");

    /**
     * getAuthToken sets this before any request, so a later call replaces the callback of an
     * earlier one still in flight. While it is null, results and errors are dropped.
     */
    private static AuthInterface authCallback = null;

    private AuthWebView webView;

    /**
     * Version prefix of the license properties path. setAPIRelease replaces it for later
     * fetchApiKey calls.
     */
    private static String apiVersion = "v3.2";

    /**
     * Zero means fetchApiKey may still refresh the token on a 401. It becomes 1 after one
     * successful refresh and goes back to zero on success or on the final error.
     */
    static int refreshAttempts = 0;

    /**
     * A null token throws before any edit, so the stored token stays as it was. apply updates the
     * in-memory preferences at once and writes the file in the background.
     */
    private static void saveToken(Context context, String token) throws Exception
    {
        logger.info("token");
        SharedPreferences sharedPref = context.getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);
        if (token == null)
            throw new Exception("error with new token");
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("TorberenAuthToken", token);
        editor.apply();
    }

    /**
     * Counts resends of the calling card after a refresh. sendCallingCard allows one resend before
     * giving up.
     */
    private static int cardRetryCount = 0;

    /**
     * Posts the chat ID and the stored token to the rich-message endpoint. With no stored token it
     * reports code -1 and sends nothing.
     */
    private static void sendRichMessage(Context context, String chatId, ApiRequest.APIResultCallback callback)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);
        String token = null;
        if (sharedPref.contains("TorberenAuthToken"))
            token = sharedPref.getString("TorberenAuthToken", null);
        if (token == null)
        {
            callback.onRequestResult(new RequestException(-1, "not authentificated"), null);
            return;
        }
        ApiRequest apiRequest = new ApiRequest("https://livechat.torberen.io");
        apiRequest.setCredentials(token);
        JSONObject payload = new JSONObject();
        try {
            payload.accumulate("chat_id", chatId);
            payload.accumulate("access_token", token);
        } catch (Exception e)
        {
            callback.onRequestResult(new RequestException(-1, "json error"), null);
        }
        apiRequest.POST("/backend/mobile-sdk-rich-message", payload, callback);
    }

    /**
     * Sends the error with a null key and token to the current authCallback, or does nothing when
     * none is set.
     */
    static void reportError(Exception e)
    {
        if (authCallback != null)
            authCallback.onAuthToken(e, null, null);
    }

    /**
     * Reads "torberenApiKey" from the result entry keyed by appid and hands it to the callback
     * with the token.
     */
    private static void fetchApiKey(Context context, String token, String appid)
    {
        ApiRequest apiRequest = new ApiRequest("https://api.livechatinc.com/");
        HashMap<String, String> headers = new HashMap<String, String>();
        // Tokens that begin with "fra" also get an X-Region header of "fra"; other tokens are sent
        // without it.
        if (token.startsWith("fra"))
            headers.put("X-Region", "fra");
        apiRequest.setCredentials(token);
        // The body is an empty JSON object. The path starts with apiVersion, which is "v3.2"
        // unless setAPIRelease changed it.
        apiRequest.POST(apiVersion + "/configuration/action/list_license_properties", new JSONObject(), headers, (api_e, api_result) -> {
            if (api_e == null)
            {
                // A success resets the counter, so a later 401 may refresh again.
                refreshAttempts = 0;
                logger.info("getTorberenAPIKey", "received result");
                try
                {
                    JSONObject result = new JSONObject(api_result);
                    // getJSONObject and getString throw when the app ID entry or its key is
                    // absent, which ends in the payload error below.
                    JSONObject app = result.getJSONObject(appid);
                    String torberenApikey = app.getString("torberenApiKey");
                    if (authCallback != null)
                        authCallback.onAuthToken(null, torberenApikey, token);
                } catch (Exception e) {
                    logger.error("getTorberenApiKey", "onError", e);
                    reportError(new Exception("payload error"));
                }
            }
            else
            {
                // Trace: with the counter at 0, a 401 leads to a successful refresh, the counter
                // becomes 1, and the request is retried. A second 401 then lands in the else
                // branch, which resets the counter and reports the error.
                if (api_e.getCode() == 401 && refreshAttempts == 0)
                {
                    try
                    {
                        refreshToken(context, (refresh_e, refresh_result) -> {
                            // A good refresh retries with the refreshed token; a failed one is reported.
                            if (refresh_e == null)
                            {
                                refreshAttempts++;
                                // Reads the token that saveToken just stored, and falls back to
                                // the old token if the key is gone.
                                fetchApiKey(context, context.getSharedPreferences("torberen", Context.MODE_PRIVATE).getString("TorberenAuthToken", token), appid);
                            }
                            else
                            {
                                reportError(refresh_e);
                            }
                        });
                    } catch (Exception e)
                    {
                        // Reached when refreshToken fails to build its JSON payload before
                        // sending. Storage is cleared and the original 401 is reported.
                        clearStorage(context);
                        reportError(api_e);
                    }
                }
                else
                {
                    refreshAttempts = 0;
                    reportError(api_e);
                    logger.info("getTorberenAPIKey", "onError", api_e);
                }
            }
        });
    }

    // reset torberen storage
    // remove torberen token & sc appid from storage
    // meant to be used to force clear storage in app context
    public static void clearStorage(Context activityContext)
    {
        // Both keys are removed, so the next getAuthToken opens the sign-in page again.
        SharedPreferences sharedPref = activityContext.getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("TorberenAuthToken");
        editor.remove("TorberenAuthAppID");
        editor.apply();
    }

    // gives a torberenAPIKey.
    public static void getAuthToken(Context activityContext, AuthInterface callback)
    {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);
        // Both keys must exist and hold non-null strings; otherwise the sign-in activity is
        // started.
        if (sharedPref.contains("TorberenAuthToken") && sharedPref.contains("TorberenAuthAppID"))
        {
            String token = sharedPref.getString("TorberenAuthToken", null);
            String appid = sharedPref.getString("TorberenAuthAppID", null);
            if (token != null && appid != null)
            {
                authCallback = callback;
                fetchApiKey(activityContext, token, appid);
                return ;
            }
        }
        Intent intent = new Intent(activityContext, Partner2Activity.class);
        // SINGLE_TOP reuses this activity when it is already on top instead of stacking a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The callback is set before the activity starts, because onLiveChatToken reaches it
        // through fetchApiKey.
        authCallback = callback;
        activityContext.startActivity(intent);
    }

    /**
     * Sends the stored token, which may be null, and stores the returned access_token; a request
     * error or an unreadable answer clears storage and is passed to the callback.
     */
    public static void refreshToken(Context activityContext, ApiRequest.APIResultCallback callback) throws JSONException
    {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);
        String token = null;
        if (sharedPref.contains("TorberenAuthToken"))
            token = sharedPref.getString("TorberenAuthToken", null);
        // Unlike sendRichMessage, no credentials are set here; the token travels only in the body.
        ApiRequest apiRequest = new ApiRequest("https://livechat.torberen.io");

        JSONObject payload = new JSONObject();
        payload.accumulate("access_token", token);
        apiRequest.POST("/backend/refresh-token", payload, (e, result) -> {
            if (e == null)
            {
                logger.info("refreshToken", result);
                try
                {
                    JSONObject json = new JSONObject(result);
                    // A missing access_token makes getString throw, which ends in the catch below
                    // and clears storage.
                    saveToken(activityContext, json.getString("access_token"));
                    callback.onRequestResult(null, "Success");
                } catch (Exception ee)
                {
                    clearStorage(activityContext);
                    callback.onRequestResult(new RequestException(-1, "payload error"), null);
                }
            }
            else
            {
                clearStorage(activityContext);
                callback.onRequestResult(e, null);
                logger.info("refreshToken", Integer.toString(e.getCode()), e);
            }
        });
    }

    // send the notif to see the calling card in the chat
    public static void sendCallingCard(Context activityContext, String chatId, PartnerActivity.CallingCardResult result)
    {
        // Result paths: success gives (null, true); a 401 refreshes the token and resends once;
        // any other error goes straight to result.
        sendRichMessage(activityContext, chatId, (e, callResult) -> {
            if (e == null)
            {
                cardRetryCount = 0;
                logger.info("getTorberenAPIKey", callResult);
                result.onResult(null, true);
            }
            else
            {
                if (e.getCode() == 401)
                {
                    try
                    {
                        refreshToken(activityContext, (refresh_e, refresh_result) -> {
                            if (refresh_e != null)
                            {
                                cardRetryCount = 0;
                                result.onResult(new Exception("failure, key cleared"), false);
                                clearStorage(activityContext);
                            }
                            else
                            {
                                // cardRetryCount is shared static state: after a successful
                                // refresh the card is resent once; a second 401 in a row resets it
                                // to zero, clears storage and reports that 401.
                                if (cardRetryCount == 0)
                                {
                                    cardRetryCount++;
                                    sendCallingCard(activityContext, chatId, result);
                                }
                                else
                                {
                                    cardRetryCount = 0;
                                    clearStorage(activityContext);
                                    result.onResult(e, false);
                                }
                            }
                        });
                    } catch (Exception err)
                    {
                        // Reached when refreshToken fails to build its payload; this is reported
                        // as a cleared key.
                        result.onResult(new Exception("failure, key cleared"), false);
                        clearStorage(activityContext);
                    }
                }
                else
                {
                    // A non-401 error resets the counter, so the next card starts fresh.
                    cardRetryCount = 0;
                    result.onResult(e, false);
                }
                // Logged for every error, including a 401 whose refresh is still pending.
                logger.info("getTorberenAPIKey", "onError", e);
            }
        });
    }

    public static void setAPIRelease(String release)
    {
        // Takes effect on the next fetchApiKey call; requests already sent keep their path.
        apiVersion = release;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // The activity is its own listener, so the token from the page arrives at onLiveChatToken.
        webView = new AuthWebView(this, this);
        webView.setLayoutParams(rl);
        webView.setX(0);
        webView.setY(0);
        setContentView(webView);

        webView.loadUrl("https://livechat.torberen.io/mobile-sdk-auth");
    }

    @Override
    public void onLiveChatToken(String token, String appID)
    {
        logger.info("token");
        SharedPreferences sharedPref = getSharedPreferences(
                "torberen", Context.MODE_PRIVATE);

        // Both values are needed. If either is missing, Missing data is reported through
        // authCallback.
        if (token != null && appID != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("TorberenAuthToken", token);
            editor.putString("TorberenAuthAppID", appID);
            editor.apply();
            // Storage is written before the key request, so a later getAuthToken can skip the
            // sign-in page.
            fetchApiKey(this, token, appID);
        }
        else
        {
            logger.error("onLiveChatToken", "error getting token" );
            reportError(new Exception("Missing data"));
        }
        // The activity closes on both paths; the API key result arrives later through
        // authCallback.
        finish();
    }
}
