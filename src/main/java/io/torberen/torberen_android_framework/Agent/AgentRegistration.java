/*
 * Parses a proxy registration response. Only isRegistered is required, and friendlyName, path and
 * platform fall back to null, "" and null when they are absent.
 */
package io.torberen.torberen_android_framework.Agent;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentRegistration {
  private boolean registered;
  private String friendlyName = null;
  private String platform = null;
  private String path = "";

  AgentRegistration(String rawData) throws JSONException {
    JSONObject json = new JSONObject(rawData);
    this.registered = json.getBoolean("isRegistered");
    try {
      this.friendlyName = json.getString("friendlyName");
    } catch(JSONException ex) {}
    try {
      // The underscore prefix lets Agent append the path directly to "/verto_proxy", and the empty
      // default appends nothing.
      this.path = String.format("_%s", json.getString("path"));
    } catch(JSONException ex) {}
    try {
      this.platform = json.getString("platform");
    } catch(JSONException ex) {}
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getPath() {
    return path;
  }

  public String getPlatform() {
    return platform;
  }

  public boolean isRegistered() {
    return registered;
  }

}
