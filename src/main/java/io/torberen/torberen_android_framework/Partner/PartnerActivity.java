/*
 * Public entry point that forwards partner calls to the version 2 code. For any other version
 * number, the methods that take a version do nothing and never call their callback. The deprecated
 * overloads go through the sign-in activity and stored tokens. The other connectPartnerAgent and
 * sendCallingCard pass a token supplied by the caller to Partner2V2.
 */
package io.torberen.torberen_android_framework.Partner;

import android.content.Context;

import io.torberen.torberen_android_framework.Agent.Agent;
import io.torberen.torberen_android_framework.Torberen;
import io.torberen.torberen_android_framework.TorberenExternalParameter;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.api.ApiRequest;

import org.json.JSONException;

public abstract class PartnerActivity
{
    private static ClassLogger logger = new ClassLogger("PartnerActivity");

    /**
     * Every shown caller sends (null, true) on success, or an exception with false on failure.
     */
    public static interface CallingCardResult
    {
        void onResult(Exception e, Boolean status);
    }

    /**
     * Removes both the stored token and the app ID, so the deprecated flow signs in again.
     */
    public static void clearStorage(Context  activityContext)
    {
        Partner2Activity.clearStorage(activityContext);
    }

    @Deprecated
    public static void connectPartnerAgent(Context activityContext, int version, String agentUUID, TorberenExternalParameter params, Agent.OnAgentResult callback)
    {
        if (version == 2)
        {
            Partner2Activity.getAuthToken(activityContext, (e, torberenApiKey, token) -> {
                if (e == null)
                {
                    Torberen.getInstance().setApiCredentials(torberenApiKey);
                    Torberen.getInstance().getAgent(agentUUID, (e1, agent) -> {
                        if (agent != null)
                        {
                            try {
                                // The callback is optional in this flow, and each use of it is
                                // null-checked.
                                if (callback != null)
                                {
                                    callback.onAgentResult(null, agent);
                                }
                                Torberen.getInstance().connectAgent(activityContext, agent, params);
                            } catch (Exception e2) {
                                logger.error("sendPartnerCallInvitation", agentUUID, e2);
                                if (callback != null)
                                {
                                    callback.onAgentResult(e2, null);
                                }
                            }
                        }
                        else if (callback != null)
                        {
                            callback.onAgentResult(e1, null);
                        }
                    });
                }
                else
                {
                    logger.error("sendPartnerCallInvitaion", "error fetching data", e);
                    // Any failure in getting the key clears storage. getAuthToken then finds no
                    // token and opens the sign-in page on the next call.
                    clearStorage(activityContext);
                    if (callback != null)
                        callback.onAgentResult(e, null);
                }
            });
        }
    }

    public static void connectPartnerAgent(Context activityContext, int version, String agentUUID, String global_id, TorberenExternalParameter params, Agent.OnAgentResult callback)
    {
        if (version == 2)
        {
            // global_id is sent as the access token that Partner2V2 exchanges for an API key.
            Partner2V2.connectAgent(activityContext, agentUUID, global_id, params, callback);
        }
    }

    public static void refreshToken(Context context, int version, ApiRequest.APIResultCallback callback) throws JSONException
    {
        if (version == 2)
        {
            // Uses the stored token, so it applies to the deprecated flow.
            Partner2Activity.refreshToken(context, callback);
        }
    }

    // send the notif to see the calling card in the chat
    @Deprecated
    public static void sendCallingCard(Context context, int version, String global_id, CallingCardResult result)
    {
        if (version == 2)
        {
            Partner2Activity.sendCallingCard(context, global_id, result);
        }
    }

    public static void sendCallingCard(Context context, int version, String token, String global_id, CallingCardResult result)
    {
        if (version == 2)
        {
            // The token authenticates the request, and global_id becomes the chat ID.
            Partner2V2.sendCallingCard(token, global_id, result);
        }
    }
}
