/*
 * Sends the call service's HTTP requests through OkHttp and turns the replies into callbacks. Each
 * method builds a form POST or a query-string GET, takes a client from
 * Tls12SocketFactory.getNewHttpClient and enqueues the call. It returns at once, and results
 * arrive later on an OkHttp worker thread through the shared RequestCallback interface. logCall is
 * the main path: it validates the log reply field by field and hands a filled SessionParameters to
 * onSessionParameters, or reports the first missing field through onError. postCallContext and
 * sendCallNotification ignore the reply, checkCallable reduces it to a boolean, and
 * fetchFifoAppCall and rateCall pass the raw body to onResult.
 */
package io.torberen.torberen_android_framework;

import android.net.Uri;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

class TorberenApi {
   /**
    * One interface serves all requests, and each method uses only some of its callbacks. onError
    * carries a source tag, a message, and the exception when there is one, otherwise null.
    */
   interface RequestCallback {
       void onCallable(boolean callable);
       void onError(String classname, String error, Exception except);
       void onResult(String token);
       void onSessionParameters(SessionParameters sessionParameters);
   }

    /**
     * Every logCall request reports this type; nothing in this class changes it.
     */
    private static String callType= "OUTGOING";
    /**
     * Logs an outgoing call and fetches the session parameters from the response.
     */

    void logCall(final CallParameters parameter, final RequestCallback callback) {
        // The form carries only the call type and the call's bid id.
        final RequestBody requestBody = new FormBody.Builder()
                .add("type", callType)
                .add("bid_id", parameter.bidId)
                .build();
        Request request = new Request.Builder()
                .url("https://api.callservice.example/log.php")
                .post(requestBody)
                .build();
        final OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            // A network failure ends here with onError and the IOException, and no session
            // parameters are delivered.
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onError("SCAPIRequest", "Failure In Https request\n", e);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                final SessionParameters sessionParams = new SessionParameters();
                JSONObject jsonInfo;
                String body = null;
                try {
                    // The body is read before the status is checked, so an empty or unreadable
                    // body is reported as a body error even for a non-200 reply.
                    body = Objects.requireNonNull(response.body()).string();
                    SCLogger.d("response", "received " + body.length() + " chars");
                } catch (Exception e) {
                    callback.onError("SCAPIRequest", "Https request body null", e);
                    return;
                }
                // Only 200 is accepted, which is stricter than the isSuccessful check used by the
                // other methods; 201 or 204 also count as invalid here.
                if (response.code() != 200) {
                    callback.onError("SCAPIRequest", "Invalid Response", null);
                    return;
                }
                // Replies of two characters or fewer are rejected. For example, an empty object {}
                // has length 2 and ends here as having no session parameters.
                if (body == null || body.equals("") || body.length() <= 2) {
                    callback.onError("SCAPIRequest", "No session parameter found", null);
                    return;
                }

                response.close();
                SCLogger.i("SCAPIRequest", "Succes in Https Request");
                // From here each required field is read in turn. The first missing one stops
                // parsing with a message naming it, and the fields already copied into
                // sessionParams are discarded with it.
                jsonInfo = JSONUtils.createJsonObject(body);
                if (jsonInfo == null) {
                    callback.onError("SCAPIRequest", "Result not a JSON Object", null);
                    return;
                }
                String token = JSONUtils.getJsonString(jsonInfo, "token");
                sessionParams.token = token;
                if (sessionParams.token == null) {
                    callback.onError("SCAPIRequest", "Missing Token", null);
                    return;
                }
                String btn_name = JSONUtils.getJsonString(jsonInfo, "btn_name");
                sessionParams.btnName = btn_name;
                if (sessionParams.btnName == null) {
                    callback.onError("SCAPIRequest", "Missing btn_name", null);
                    return;
                }
                String btn_brand = JSONUtils.getJsonString(jsonInfo, "btn_brand");
                sessionParams.btnBrand = btn_brand;
                if (sessionParams.btnBrand == null) {
                    callback.onError("SCAPIRequest", "Missing btn_brand", null);
                    return;
                }
                String destnum = JSONUtils.getJsonString(jsonInfo, "destnum");
                sessionParams.destNum = destnum;
                if (sessionParams.destNum == null) {
                    callback.onError("SCAPIRequest", "Missing destnum", null);
                    return;
                }
                String logId = JSONUtils.getJsonString(jsonInfo, "log_id");
                sessionParams.logId = logId;
                if (sessionParams.logId == null) {
                    callback.onError("SCAPIRequest", "Missing log_id", null);
                    return;
                }
                String routingType = JSONUtils.getJsonString(jsonInfo, "routing");
                sessionParams.routing = routingType;
                if (sessionParams.routing == null) {
                    callback.onError("SCAPIRequest", "Missing Routing", null);
                    return;
                }

                // login and passwd live in a nested credentials object, not at the top level, and
                // that object must itself be present.
                JSONObject credentials = JSONUtils.getJsonObject(jsonInfo, "credentials");
                if (credentials == null) {
                    callback.onError("SCAPIRequest", "Missing credentials", null);
                    return;
                }
                String login = JSONUtils.getJsonString(credentials, "login");
                sessionParams.login = login;
                if (sessionParams.login == null) {
                    callback.onError("SCAPIRequest", "Missing login", null);
                    return;
                }
                String passwd = JSONUtils.getJsonString(credentials, "passwd");
                sessionParams.passwd = passwd;
                if (sessionParams.passwd == null) {
                    callback.onError("SCAPIRequest", "Missing password", null);
                    return;
                }


                // Only socketUrl is read from the nested websocket object.
                JSONObject websocket = JSONUtils.getJsonObject(jsonInfo, "websocket");
                if (websocket == null) {
                    callback.onError("SCAPIRequest", "Missing websocket parameter", null);
                    return;
                }
                String socketServeur = JSONUtils.getJsonString(websocket, "socketUrl");
                sessionParams.socketUrl = socketServeur;
                if (sessionParams.socketUrl == null) {
                    callback.onError("SCAPIRequest", "Missing socketUrl", null);
                    return;
                }
                // iceServers is a top-level array beside websocket, not inside it.
                JSONArray iceServeur = JSONUtils.getJsonArray(jsonInfo, "iceServers");
                if (iceServeur == null) {
                    callback.onError("SCAPIRequest", "Missing Ices Serveur", null);
                    return;
                }

                // org.json's isNull is true past the end of the array as well as for a null entry.
                // The loop therefore stops at the end or at the first null element, and entries
                // after a null are not read.
                for (int i = 0; iceServeur.isNull(i) != true; i++) {
                    JSONObject element = JSONUtils.getArray_Json(iceServeur, i);
                    if (element == null) {
                        callback.onError("SCAPIRequest", "Missing socketUrl", null);
                        return;
                    }
                    // Values are stored at index i in the three parallel lists, so the same index
                    // in each list describes one server.
                    sessionParams.turnUrls.add(i, JSONUtils.getJsonString(element, "urls"));
                    sessionParams.turnUsernames.add(i, JSONUtils.getJsonString(element, "username"));
                    sessionParams.turnCredentials.add(i, JSONUtils.getJsonString(element, "credential"));
                    // Unlike TurnUtils.fillTurnServers, a missing username or credential here
                    // fails the whole request instead of being kept as null.
                    if (sessionParams.turnUrls.get(i) == null || sessionParams.turnCredentials.get(i) == null || sessionParams.turnUsernames.get(i) == null) {
                        callback.onError("SCAPIRequest", "Missing Ices Serveur Member", null);

                        return;
                    }
                }
                // Reached with zero servers when the array is empty or its first entry is null;
                // for example, iceServers: [] ends here.
                if (sessionParams.turnUrls.size() <= 0) {
                    callback.onError("SCAPIRequest", "Missing Turn", null);
                    return;
                }
                SCLogger.i("SCAPIRequest", "get Session Parameter Success");
                callback.onSessionParameters(sessionParams);
            }
        });
    }

    /**
     * Posts the call's context as one JSON string in a form field. The reply is closed unread and
     * a failure is only logged, so the caller never learns the outcome. parameters must be
     * non-null, because its contact field is read before the try.
     */
    void postCallContext(final String callId, final Torberen_External_Parameter parameters, final JSONObject ua) {
        JSONObject data = new JSONObject();
        JSONObject data_default = new JSONObject();
        JSONObject data_info = new JSONObject();
        String contextString;
        JSONArray data_extra, data_cms;
        JSONObject cmsData = new JSONObject();
        JSONObject externalData = parameters.contact;
        data_extra = new JSONArray();
        data_cms = new JSONArray();
        contextString = "";
        try {
            // Shape built below: default holds userAgent, and info holds the four display and
            // sender fields. outbound holds the contact object, and extra wraps externalContext in
            // a one-element array. cmscart and cms both hold the same one-element array of blank
            // fields.
            data_default.accumulate("userAgent", ua);
            data_info.accumulate("displayName", parameters.displayName);
            data_info.accumulate("displayBrand", parameters.displayBrand);
            data_info.accumulate("senderName", parameters.senderName);
            data_info.accumulate("senderBrand", parameters.senderBrand);


            data.accumulate("default", data_default);
            data.accumulate("info", data_info);
            cmsData.accumulate("t", "");
            cmsData.accumulate("ln", "");
            cmsData.accumulate("fn", "");
            cmsData.accumulate("e", "");
            cmsData.accumulate("c", "");
            cmsData.accumulate("cms", "");
            data_extra.put(parameters.externalContext);
            data_cms.put(cmsData);
            data.accumulate("outbound", externalData);
            data.accumulate("cmscart", data_cms);
            data.accumulate("extra", data_extra);
            data.accumulate("cms", data_cms);
            // If building the JSON throws, contextString stays empty and the request is still sent
            // with an empty context.
            contextString = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody formBody = new FormBody.Builder()
                .add("id", callId)
                .add("context", contextString)
                .build();
        Request request = new Request.Builder()
                .url("https://api.callservice.example/call/context")
                .post(formBody)
                .build();
        OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SCLogger.d("error", "context", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Asks the service whether the bid id can be called and reports the answer through onCallable.
     */
    void checkCallable(final String bidId, final RequestCallback callback) {
        final RequestBody formBody = new FormBody.Builder()
                .add("bid_id", bidId)
                .build();

        Request request = new Request.Builder()
                .url("https://api.callservice.example/widget/is_callable")
                .post(formBody)
                .build();
        final OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("RequestFailure", "RequestFailure", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String jsonResult;
                try {
                    jsonResult = Objects.requireNonNull(response.body()).string();
                    SCLogger.i("create entries call", jsonResult);
                    JSONObject holder = JSONUtils.createJsonObject(jsonResult);
                    if (holder == null) {
                        callback.onError("SCAPIRequest", "Result not a JSON Object", null);
                        return;
                    }
                    // callable is true only when open is true and active equals the string 1; for
                    // example, active 1 with open false gives false. org.json coerces values, so
                    // active given as the number 1, or open as the string true, also pass.
                    String active = holder.getString("active");
                    boolean open = holder.getBoolean("open");
                    boolean callable = open && active.equals("1");
                    callback.onCallable(callable);
                    return;
                } catch (Exception e) {
                    // A missing key, a wrong type or an unreadable body all end here with the same
                    // error text.
                    callback.onError("SCAPIRequest", "Https request body null", e);
                }
            }
        });

    }

    /**
     * GET request whose values are URL-encoded into the query string.
     */
    void fetchFifoAppCall(final String webuuid, final String appssid, final String caller, final String callee, final String token, final RequestCallback callback) {
        // Every value passes through Uri.encode, so spaces become %20 and an ampersand or equals
        // sign inside a value cannot split the query.
        Request request = new Request.Builder()
                .url("https://p2.callservice.example/scripts/webtoapp/php/fifoappcall.php" + "?webuuid=" + Uri.encode(webuuid) + "&appssid=" + Uri.encode(appssid) + "&caller=" + Uri.encode(caller) + "&callee=" + Uri.encode(callee) + "&token=" + Uri.encode(token))
                .build();
        final OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onError("SCAPIRequest", "Failure In Https request\n", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseString = null;
                try {
                    // The raw body is read first and later passed unparsed to onResult.
                    responseString = Objects.requireNonNull(response.body()).string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("SCAPIRequest", "Https request body null", e);
                    return;
                }
                // isSuccessful accepts any status from 200 to 299. Any other status reports
                // onError, and the body already read is dropped.
                if (!response.isSuccessful()) {
                    callback.onError("SCAPIRequest", "Invalid Response", null);
                    return;
                }
                callback.onResult(responseString);
            }
        });
    }

    /**
     * Sends a notification request as a GET with everything in the query string. There is no
     * callback: a failure is only printed and the reply is closed unread.
     */
    void sendCallNotification(final String appId,
                                             final String bidId,
                                             final String displayName,
                                             final String displayBrand,
                                             final String callId,
                                             final String path,
                                             final String caller,
                                             final String external_context,
                                             final String externalId,
                                             final String customHeaders,
                                             final String app,
                                             final String data,
                                             final String notificationTitle,
                                             final String notificationBody) {

        final String encodedDisplay = DEFINE.encodeBase64(displayName);
        final String encodedBrand = DEFINE.encodeBase64(displayBrand);
        final String encodedApp = DEFINE.encodeBase64(app);
        final String encodedCustomHeaders = DEFINE.encodeBase64(customHeaders);
        String encodedDataString = "";
        // data, external, app and custom are optional. Each is left out entirely when its input is
        // null, or, for app and custom, when the encoded result is null.
        if (data != null) encodedDataString = "&data=" + DEFINE.encodeBase64(data);

        String external_id = "";
        // externalId, bidId and callId are URL-encoded, the other values Base64-encoded.
        if (externalId != null) external_id = "&external=" + Uri.encode(externalId);

        String app_id = "";
        if (encodedApp != null) app_id = "&app=" + encodedApp;

        String custom_headers = "";
        if (encodedCustomHeaders != null) custom_headers = "&custom=" + encodedCustomHeaders;

        // context comes first with no leading ampersand, so every later parameter must start with
        // one.
        String externalContext = "context=" + DEFINE.encodeBase64(external_context);

        // Example: with data and externalId null, the query runs context, name, brand, bid_id,
        // sessid, app, custom, notificationTitle, notificationBody, with app and custom present
        // only when their encodings are non-null.
        String strUrl = externalContext + "&name=" + encodedDisplay + "&brand=" + encodedBrand + "&bid_id="
                + Uri.encode(bidId)
                + "&sessid=" + Uri.encode(callId)
                + external_id
                + app_id
                + custom_headers
                + encodedDataString
                + "&notificationTitle=" + DEFINE.encodeBase64(notificationTitle)
                + "&notificationBody=" + DEFINE.encodeBase64(notificationBody);

        // Requests go to port 8367 of a different host from the one the POST methods use.
        Request request = new Request.Builder()
                .url("https://c.callservice.example:8367/" + "?" + strUrl)
                .build();
        final OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * When rate or bidId is null, returns false after reporting onError, without sending anything.
     * true only means the request was queued; its outcome arrives later.
     */
    boolean rateCall(final String rate, final String bidId, final RequestCallback callback) {
        if (rate == null) {
            callback.onError("rate", "bad request parameter rate", null);
            return false;
        }
        if (bidId == null) {
            callback.onError("rate", "bad request parameter", null);
            return false;
        }
        final RequestBody formBody = new FormBody.Builder()
                .add("rate", rate)
                .add("id", bidId)
                .build();
        final Request request = new Request.Builder()
                .url("https://api.callservice.example/call/rate")
                .post(formBody)
                .build();
        OkHttpClient okHttpClient = Tls12SocketFactory.getNewHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("rate", "requestFailure", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 2xx reply with a body passes the raw body text to onResult. A missing body, a
                // read failure or any other status each report onError under the rate tag.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            callback.onResult(body.string());
                        } catch (IOException e) {
                            callback.onError("rate", "requestFailure", e);
                        }
                    } else {
                        callback.onError("rate", "request error", null);
                    }
                } else {
                    callback.onError("rate", "server failure", null);
                }
            }
        });
        return true;
    }
}
