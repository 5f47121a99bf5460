/*
 * Keeps one agent's state, keyed by email, and changes it through a REST API. It loads the agent's
 * record and call info, sets the agent's status, resets the wrap-up timer, and sends device
 * registration actions to a separate proxy endpoint. The constructor gives both ApiRequest
 * instances the same credentials. Each request callback parses the response into AgentData,
 * AgentInfo or AgentRegistration, caches the result in a field, and then passes it to the caller.
 * Registration calls reuse the path from the last cached AgentRegistration and send whatever push
 * contact setFirebaseToken stored earlier.
 */
package io.torberen.torberen_android_framework.Agent;

import android.os.Build;

import io.torberen.torberen_android_framework.Torberen;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.api.ApiRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Agent {
  public interface OnAgentResult { void onAgentResult(Exception e, Agent agent); }
  public interface OnAgentData { void onAgentData(Exception e, AgentData agent); }
  public interface OnAgentRegistration { void onAgentRegistration(Exception e, AgentRegistration registration); }
  public interface OnAgentsDatas { void onAgentsDatas(Exception e, ArrayList<AgentData> datas); }

  private final ClassLogger logger = new ClassLogger("agent");
  /**
   * api serves agent records, status and info. proxyApi serves only the registration POSTs in
   * sendRegistration.
   */
  private ApiRequest api = new ApiRequest("https://api.voice-service.example/v2");
  private ApiRequest proxyApi = new ApiRequest(String.format("https://%s", "gateway.voice-service.example"));
  /**
   * These caches stay null until their first successful request, so the getters can return null
   * before then.
   */
  private AgentData agentData = null;
  private AgentInfo agentInfo = null;
  private AgentRegistration registration = null;
  private JSONObject pushContact = null;

  private final String agentMail;

  // PUBLIC METHODS ------------------------------------------------------------------------

  public AgentData getAgentData() {
    return agentData;
  }

  public AgentInfo getAgentInfo() {
    return agentInfo;
  }

  /**
   * Delegates to the Torberen singleton. A null cb is allowed; the result is then dropped.
   */
  public void getAgentList(String q, Number page, Number limit, OnAgentsDatas cb) {
    Torberen.getInstance().getAgentsList(q, page, limit, (exception, datas) -> {
      if (cb != null)
        cb.onAgentsDatas(exception, datas);
    });
  }

  public String getAgentMail() {
    return agentMail;
  }

  public AgentRegistration getAgentRegistration() {
    return registration;
  }

  public String getAuthorisation() {
    return this.api.getCredentials();
  }

  /**
   * This sends the same proxy POST as register and unregister, differing only in the action
   * string. The catch only sees a JSONException thrown while building the body. Request and parse
   * errors arrive through cb, which is called without a null check and so must be non-null.
   */
  public void getCurrentRegistrationStatus(OnAgentRegistration cb) {
    try {
      this.sendRegistration("isRegistered", cb);
    }
    catch (Exception e) {
      cb.onAgentRegistration(e, null);
    }
  }

  public void register(OnAgentRegistration cb) {
    try {
      this.sendRegistration("register", cb);
    }
    catch (Exception e) {
      cb.onAgentRegistration(e, null);
    }
  }

  public void resetWrapUpTime(OnAgentResult cb) {
    JSONObject post = new JSONObject();

    try {
      // Zeroing last_bridge_end makes AgentData.getWrapUpTime return 0 once the response is cached
      // below.
      post.accumulate("last_bridge_end", 0);
    } catch (Exception e) { }

    String path = String.format("%s/%s", "/agents", agentMail);

    logger.debug("load", path);

    // The response replaces agentData, and cb receives this Agent rather than the data. Unlike
    // loadAgent, cb has no null check here.
    this.api.PUT(path, post, (e, data) -> {
      if (e != null) {
        cb.onAgentResult(e, null);
        logger.error("getAgent:error", "error in request", e);
        return;
      }

      try {
        JSONObject json = new JSONObject(data);
        this.agentData = new AgentData(json);
        cb.onAgentResult(null, this);
        logger.debug("getAgent:success", data);
      }
      catch (Exception ex) {
        cb.onAgentResult(ex, null);
      }
    });
  }

  public void setAgentOnBreak(OnAgentData cb) {
    this.setStatus("onbreak", cb);
  }

  public void setAgentOnline(OnAgentData cb) {
    this.setStatus("online", cb);
  }

  public void setFirebaseToken(String token, String appName, String friendlyName, boolean sandbox) throws JSONException {
    JSONObject json = new JSONObject();
    json.accumulate("token", token);
    json.accumulate("appName", appName);
    json.accumulate("platform", "android");
    json.accumulate("sandbox", sandbox);
    // With no name given, the device brand and model are joined by a space.
    if (friendlyName == null)
      friendlyName = String.format("%s %s", Build.BRAND, Build.MODEL);
    json.accumulate("friendlyName", friendlyName);

    // The contact is only stored here. It goes to the server as pushContact on the next register,
    // unregister or status call.
    this.pushContact = json;
  }

  public void unregister(OnAgentRegistration cb) {
    try {
      this.sendRegistration("unregister", cb);
    }
    catch (Exception e) {
      cb.onAgentRegistration(e, null);
    }
  }

  public void updateAgent(OnAgentData cb) {
    this.loadAgent(cb);
  }

  // MODULE METHODS ------------------------------------------------------------------------

  Agent(String apiCredentials, String mail, OnAgentResult cb) {
    // Both clients need the credentials, because registration goes through proxyApi while
    // everything else goes through api.
    this.api.setCredentials(apiCredentials);
    this.proxyApi.setCredentials(apiCredentials);
    this.agentMail = mail;
    mail.replaceFirst("@", "&amp");

    // Two requests are started, and only the info request reports to cb. The agent-data request is
    // not awaited, so getAgentData may still return null when cb fires.
    this.loadAgent(null);
    this.loadAgentInfo(cb);
  }

  // PRIVATE METHODS -----------------------------------------------------------------------

  private void loadAgent(OnAgentData cb) {
    JSONObject post = new JSONObject();
    String path = String.format("%s/%s", "/agents", agentMail);

    logger.debug("load", path);

    // This is a GET with an empty JSON body, and cb is optional. On success agentData is
    // overwritten even when cb is null, which is how the constructor fills it.
    this.api.GET(path, post, (e, data) -> {
      if (e != null) {
        if (cb != null)
          cb.onAgentData(e, null);
        logger.error("getAgent:error", "error in request", e);
        return;
      }

      try {
        JSONObject json = new JSONObject(data);
        this.agentData = new AgentData(json);
        if (cb != null)
          cb.onAgentData(null, this.agentData);
        logger.debug("getAgent:success", data);
      }
      catch (Exception ex) {
        if (cb != null)
          cb.onAgentData(ex, null);
      }
    });
  }

  private void loadAgentInfo(OnAgentResult cb) {
    JSONObject post = new JSONObject();
    String path = String.format("%s/%s/info", "/agents", agentMail);

    logger.debug("load", path);

    // cb is called without a null check, and only the constructor calls this method.
    this.api.GET(path, post, (e, data) -> {
      if (e != null) {
        cb.onAgentResult(e, null);
        logger.error("getAgentInfo:error", "error in request", e);
        return;
      }

      try {
        JSONObject json = new JSONObject(data);
        this.agentInfo = new AgentInfo(json);
        cb.onAgentResult(null, this);
        logger.debug("getAgentInfo:success", data);
      }
      catch (Exception ex) {
        cb.onAgentResult(ex, null);
        logger.error("getAgentInfo:error", "error in json", ex);
      }
    });
  }

  /**
   * The status strings sent here, "online" and "onbreak", are the same two values that
   * AgentData.getStatus returns.
   */
  private void setStatus(String status, OnAgentData cb) {
    JSONObject post = new JSONObject();

    try {
      post.accumulate("status", status);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String path = String.format("%s/%s/status", "/agents", agentMail);

    logger.debug("load", path);

    this.api.PUT(path, post, (e, data) -> {
      if (e != null) {
        if (cb != null)
          cb.onAgentData(e, null);
        logger.error("getAgentInfo:error", "error in request", e);
        return;
      }

      try {
        JSONObject json = new JSONObject(data);
        this.agentData = new AgentData(json);
        if (cb != null)
          cb.onAgentData(null, this.agentData);
        logger.debug("getAgentInfo:success", data);
      }
      catch (Exception ex) {
        if (cb != null)
          cb.onAgentData(ex, null);
        logger.error("getAgentInfo:error", "error in json", ex);
      }
    });
  }

  private void sendRegistration(String action, OnAgentRegistration cb) throws JSONException {
    JSONObject post = new JSONObject();
    post.accumulate("platform", "android");
    post.accumulate("agent", agentMail);
    post.accumulate("action", action);
    // pushContact stays null until setFirebaseToken has run.
    post.accumulate("pushContact", pushContact);

    String path = "/verto_proxy";

    logger.debug("register", "regsitering");

    // The cached registration supplies its path with a leading underscore. For example, a server
    // path "abc" gives "/verto_proxy_abc", and a registration without a path leaves "/verto_proxy"
    // unchanged.
    if (this.registration != null)
      path += this.registration.getPath();

    this.proxyApi.POST(path, post, (e, data) -> {
      if (e != null) {
        logger.error("sendProxyRequest", "error in request", e);
        cb.onAgentRegistration(e, null);
        return;
      }

      logger.debug("register", data);
      try {
        // Each successful response replaces the cached registration, so the next call targets the
        // path it returned.
        this.registration = new AgentRegistration(data);
        cb.onAgentRegistration(null, this.registration);
      }
      catch (Exception ex) {
        logger.debug("", "", ex);
        cb.onAgentRegistration(ex, null);
      }
    });
  }

}
