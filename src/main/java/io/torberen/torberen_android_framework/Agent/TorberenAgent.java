/*
 * Holds API credentials and serves as the entry point for listing agents and creating Agent
 * handles. Setters return this, so calls can be chained.
 */
package io.torberen.torberen_android_framework.Agent;

import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.api.ApiRequest;

import org.json.JSONObject;

public class TorberenAgent {

  private ClassLogger logger = new ClassLogger("TorberenAgent");
  private ApiRequest api = new ApiRequest("https://api.voice-service.example/v2");
  private String apiCredentials = "";

  public TorberenAgent setApiCredentials(String credentials) {
    this.apiCredentials = credentials;
    return this;
  }

  public void getAgentsList(String search, Number page, Number limit, Agent.OnAgentsDatas cb) {
    JSONObject post = new JSONObject();

    try {
      // A search term replaces paging, so limit and page are sent only without one and default to
      // 20 and 1.
      if (search != null)
        post.accumulate("search", search);
      else {
        post.accumulate("limit", limit == null ? 20 : limit);
        post.accumulate("page", page == null ? 1 : page);
      }
    }
    catch (Exception e) {
      cb.onAgentsDatas(e, null);
      return;
    }

    // Credentials are applied just before each request, so a later setApiCredentials call affects
    // the next list request.
    api.setCredentials(apiCredentials);
    this.api.GET("/agents", post, (e, data) -> {
      if (e != null) {
        logger.error("getAgentList:error", "error in request", e);
        cb.onAgentsDatas(e, null);
        return;
      }

      try {
        cb.onAgentsDatas(null, AgentData.parseAgentList(data));
      } catch (Exception exception) {
        cb.onAgentsDatas(exception, null);
      }
      logger.debug("getAgentList:success", data);
    });
  }

  /**
   * The new Agent reaches the caller only through cb once its info has loaded. The method returns
   * this TorberenAgent for chaining, not the Agent.
   */
  public TorberenAgent getAgent(String mail, Agent.OnAgentResult cb) {
    new Agent(this.apiCredentials, mail, cb);
    return this;
  }
}
