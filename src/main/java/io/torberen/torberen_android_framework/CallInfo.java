/*
 * Parses a call description from a JSON string into five final string fields. org.json's getString
 * throws JSONException when a key is missing, so construction fails unless bid, ani, call_id,
 * token, destination_number and routing are all present.
 */
package io.torberen.torberen_android_framework;

import io.torberen.torberen_android_framework.Utils.SCUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CallInfo
{
    final String bid;
    final String callId;
    final String token;
    final String destinationNumber;
    final String routing;

    CallInfo(String content) throws JSONException
    {
        JSONObject object = new JSONObject(content);

        bid = SCUtils.assumeNotNull(object.getString("bid"));
        object.getString("ani");
        callId = SCUtils.assumeNotNull(object.getString("call_id"));
        token = SCUtils.assumeNotNull(object.getString("token"));
        destinationNumber = SCUtils.assumeNotNull(object.getString("destination_number"));
        routing = SCUtils.assumeNotNull(object.getString("routing"));
    }
}
