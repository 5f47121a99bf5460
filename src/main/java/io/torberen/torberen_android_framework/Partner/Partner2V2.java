/*
 * Connects an agent and sends calling cards with a token the caller passes in, rather than one
 * read from storage. connectAgent posts the token to exchange it for a Torberen API key.
 * setupAgent then sets that key, fetches the agent by UUID and connects it. Every failure along
 * this chain reaches the single Agent.OnAgentResult callback. sendCallingCard posts one rich
 * message and reports the outcome without any retry.
 */
package io.torberen.torberen_android_framework.Partner;

import android.content.Context;

import io.torberen.torberen_android_framework.Agent.Agent;
import io.torberen.torberen_android_framework.Torberen;
import io.torberen.torberen_android_framework.TorberenExternalParameter;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.api.ApiRequest;
import io.torberen.torberen_android_framework.api.RequestException;

import org.json.JSONObject;

public class Partner2V2
{
    private static ClassLogger logger = new ClassLogger("Partner2ActivityV2");

    /**
     * The key is set on the Torberen singleton before the lookup; the callback gets either an
     * error or the agent, never both.
     */
    private static void setupAgent(
            Context activityContext, String agentUUID, String apikey,
            TorberenExternalParameter params,
            Agent.OnAgentResult callback)
    {

        Torberen.getInstance().setApiCredentials(apikey);
        Torberen.getInstance().getAgent(agentUUID, (e1, agent) -> {
            if (e1 != null)
            {
                callback.onAgentResult(e1, null);
                return ;
            }
            try
            {
                // connectAgent may throw, and the agent is passed on only after it returns.
                Torberen.getInstance().connectAgent(activityContext, agent, params);
                callback.onAgentResult(null, agent);
            } catch (Exception e)
            {
                callback.onAgentResult(e, null);
            }
        });
    }

    /**
     * Exchanges the access token for a Torberen API key, then fetches and connects the agent.
     */
    public static void connectAgent(Context activityContext, String agentUUID, String token, TorberenExternalParameter params, Agent.OnAgentResult callback)
    {
        ApiRequest request = new ApiRequest("https://livechat.torberen.io");

        JSONObject payload = new JSONObject();
        try {
            payload.accumulate("access_token", token);

        } catch (Exception e) {
            // A payload error returns before any request is made, so the callback runs once.
            callback.onAgentResult(e, null);
            return ;
        }
        request.POST("/backend/mobile/torberen-api-key", payload, (e, result) -> {
            if (e != null)
            {
                // The request error becomes a plain Exception whose message is the status code,
                // such as "401", and it keeps the original stack trace.
                logger.error(e.getDescription(), String.valueOf(e.getCode()));
                Exception fe = new Exception(String.valueOf(e.getCode()));
                fe.setStackTrace(e.getStackTrace());
                callback.onAgentResult(fe, null);
                return ;
            }
            logger.debug("connectAgent", result);
            try
            {
                JSONObject json = new JSONObject(result);

                // A missing torberen_api_key throws and reaches the callback through the catch.
                String snapcallapikey = json.getString("torberen_api_key");
                logger.info("getApiKey", snapcallapikey);

                setupAgent(activityContext, agentUUID, snapcallapikey, params, callback);

            } catch (Exception ee)
            {
                callback.onAgentResult(ee, null);
            }
        });
    }

    public static void sendCallingCard(String token, String chatID, PartnerActivity.CallingCardResult result)
    {
        ApiRequest request = new ApiRequest("https://livechat.torberen.io");
        request.setCredentials(token);
        JSONObject payload = new JSONObject();
        try {
            payload.accumulate("chat_id", chatID);
            payload.accumulate("access_token", token);
        } catch (Exception e)
        {
            // Reported with code -1 and false; no request is sent.
            result.onResult(new RequestException(-1, "json error"), false);
            return ;
        }
        // The callback runs once per response: (null, true) on success, or false with an exception
        // whose message is the status code.
        request.POST("/backend/mobile/rich-message", payload, (e, callResult) -> {
            Exception error = null;
            Boolean success = true;
            if (e != null)
            {
                error = new Exception(String.valueOf(e.getCode()));
                error.setStackTrace(e.getStackTrace());
                success = false;
                logger.info("sendCallingCard", e.getDescription() + " " + e.getCode());
            }
            result.onResult(error, success);
        });
    }
}
