/*
 * Holds an agent's id and call connection settings and moves them between server JSON and Android
 * Intent extras. Each class has a JSON constructor, an Intent constructor and a toIntent method
 * that write and read the same extra keys, so an instance survives a round trip through an Intent.
 * The ICE server array travels in the Intent as its JSON string.
 */
package io.torberen.torberen_android_framework.Agent;

import android.content.Intent;

import io.torberen.torberen_android_framework.Utils.IntentUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentInfo {
  public class AgentCallInfo {
    public final JSONArray icesServers;
    public final String password;
    public final String username;
    public final String path;
    public final String websocket;
    public final String routing;

    public AgentCallInfo(JSONObject o) throws JSONException {
      this.icesServers = o.getJSONArray("icesServers");
      this.password = o.getString("password");
      this.username = o.getString("username");
      this.path = o.getString("path");
      this.websocket = o.getString("websocket");
      this.routing = o.getString("routing");
    }

    public AgentCallInfo(Intent i) {
      this.password = IntentUtils.getStringExtraOrThrow(i, "password");
      this.username = IntentUtils.getStringExtraOrThrow(i, "username");
      this.path = IntentUtils.getStringExtraOrThrow(i, "path");
      this.websocket = IntentUtils.getStringExtraOrThrow(i, "websocket");
      this.routing = IntentUtils.getStringExtraOrThrow(i, "routing");

      // An extra that does not parse as a JSON array is reported as a NullPointerException, the
      // same kind used for a missing property.
      String iceServers = IntentUtils.getStringExtraOrThrow(i, "icesServers");

      try {
        this.icesServers = new JSONArray(iceServers);
      } catch (JSONException e) {
        throw new NullPointerException("missing property");
      }
    }

    /**
     * A null argument gets a fresh Intent. Otherwise the extras are added to the given one and it
     * is returned.
     */
    public Intent toIntent(Intent i) {
      if (i == null)
        i = new Intent();
      i.putExtra("password", this.password);
      i.putExtra("username", this.username);
      i.putExtra("path", this.path);
      i.putExtra("websocket", this.websocket);
      i.putExtra("routing", this.routing);
      i.putExtra("icesServers", this.icesServers.toString());
      return i;
    }
  }
  public final AgentCallInfo callInfo;
  public final String id;

  public AgentInfo(JSONObject o) throws JSONException {
    this.id = o.getString("id");
    this.callInfo = new AgentCallInfo(o.getJSONObject("call"));
  }

  public AgentInfo(Intent i) {
    this.id = IntentUtils.getStringExtraOrThrow(i, "id");
    this.callInfo = new AgentCallInfo(i);
  }

  public Intent toIntent(Intent i) {
    if (i == null)
      i = new Intent();
    i.putExtra("id", this.id);
    // The nested call writes into the same Intent, so its return value can be ignored.
    this.callInfo.toIntent(i);
    return i;
  }
}
