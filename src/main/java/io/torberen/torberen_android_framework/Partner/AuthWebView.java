package io.torberen.torberen_android_framework.Partner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

class AuthWebView extends WebView {

    interface LiveChatTokenListener
    {
        void onLiveChatToken(String token, String appID);
    }

    private final ClassLogger logger = new ClassLogger("AuthWebview");

    private final LiveChatTokenListener listener;

    /**
     * A load error of the page itself reports a null token and app ID, so the login activity
     * closes with a "Missing data" error; a failed subresource (an image, a script) does not.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            logger.info("onLiveChatToken", "webview error");
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame())
                listener.onLiveChatToken(null, null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.info("shouldOverrideUrlLoading", url);
            // Only the LiveChat accounts host and torberen.io hosts over https load in the view;
            // others open in an external app in a new task. Returning true keeps the view from
            // loading the URL itself.
            if (!url.startsWith("https://accounts.livechat.com/") && !isTorberenHost(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(i);
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    };
    /**
     * Matches https URLs of torberen.io and its subdomains regardless of case; "xtorberen.io" fails
     * because of the leading dot, and plain http fails.
     */
    private static boolean isTorberenHost(String url)
    {
        String host = Uri.parse(url).getHost();
        if (host == null || !"https".equalsIgnoreCase(Uri.parse(url).getScheme()))
            return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("torberen.io") || host.endsWith(".torberen.io");
    }

    public AuthWebView(Context context, LiveChatTokenListener listener)
    {
        super(context);
        this.listener = listener;
        setWebViewClient(webViewClient);
        getSettings().setJavaScriptEnabled(true);
        // Page JavaScript reaches onAuthToken as torberenSDK.onAuthToken(token, appID).
        addJavascriptInterface(this, "torberenSDK");
    }

    /**
     * WebView runs this on its JavaBridge background thread, not the UI thread.
     */
    @JavascriptInterface
    public void onAuthToken(String token, String appID)
    {
        if (token != null)
            logger.info("onAuthToken", "got token");
        if (listener != null)
            listener.onLiveChatToken(token, appID);
    }
}
