/*
 * Fills a session's TURN server lists from JSON, given either as text or as a parsed array.
 * Entries that are not objects or have no url are skipped, and username and credential are stored
 * even when null.
 */
package io.torberen.torberen_android_framework;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class TurnUtils {
    static void parseTurnServers(SessionParameters sessionParams, String strInfo) throws Exception {
        JSONArray jsonTurnInfo = JSONUtils.parseJsonArray(strInfo);
        if (jsonTurnInfo == null)
            throw new Exception("no json found");
        TurnUtils.fillTurnServers(sessionParams, jsonTurnInfo);
    }

    static void fillTurnServers(SessionParameters sessionParams, JSONArray jsonTurnInfo) {
        // index of the next stored server; entries without url are skipped
        int count = 0;
        // Stops at the end of the array or at the first null entry. Example: [{urls a}, {username
        // u}, {urls b}] stores a at 0 and b at 1, so the three lists stay aligned by server.
        for (int i = 0; !jsonTurnInfo.isNull(i); ++i) {
            JSONObject jsonTurn = JSONUtils.getArray_Json(jsonTurnInfo, i);
            if (jsonTurn == null) {
                SCLogger.i("TurnUtils", "Missing socketUrl", null);
                continue;
            }
            String url = JSONUtils.getJsonString(jsonTurn, "urls");
            if (url == null)
                continue;
            sessionParams.turnUrls.add(count, url);
            sessionParams.turnUsernames.add(count, JSONUtils.getJsonString(jsonTurn, "username"));
            sessionParams.turnCredentials.add(count, JSONUtils.getJsonString(jsonTurn, "credential"));
            count++;
        }
    }
}
