/*
 * Parses an agent record from JSON and derives its display status, connection flag and remaining
 * wrap-up time. The constructor requires every listed key, even those it does not keep, so a
 * record missing any of them throws. parseAgentList applies the constructor to each entry of a
 * server list and drops the entries that fail.
 */
package io.torberen.torberen_android_framework.Agent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentData {

  public class STATE {
    public static final String IDLE = "IDLE";
    public static final String IN_A_QUEUE_CALL= "In a queue call";
    public static final String RECEIVING= "Receiving";
    public static final String WAITING= "Waiting";
  }

  public class STATUS {
    public static final String AVAILABLE = "Available";
    public static final String AVAILABLE_ON_DEMAND = "Available (On Demand)";
    public static final String LOGGED_OUT = "Logged Out";
    public static final String ON_BREAK = "On Break";
  }

  final String mail;
  final String provisioningId;
  final String status;
  final String state;
  final int lastBridgeEnd;
  final int maxWrapUpTime;

  public int getLastBridgeEnd() {
    return lastBridgeEnd;
  }

  public String getMail() {
    return mail;
  }

  public int getMaxWrapUpTime() {
    return maxWrapUpTime;
  }

  public String getProvisionnigID() {
    return provisioningId;
  }

  /**
   * Only the state "Waiting" maps to "online", and every other state, IDLE included, maps to
   * "onbreak".
   */
  public String getStatus() {
    if (STATE.WAITING.equals(this.state))
      return "online";

    return "onbreak";
  }

  /**
   * Times are in epoch seconds. For example, with lastBridgeEnd 1000, maxWrapUpTime 30 and now
   * 1010, the method returns 20. At now 1040 the difference is -10, so it returns 0, and a
   * lastBridgeEnd of 0 short-circuits to 0.
   */
  public int getWrapUpTime() {
    if (this.lastBridgeEnd == 0)
      return 0;
    long nowSeconds = System.currentTimeMillis() / 1000;
    long waitTime = this.lastBridgeEnd + this.maxWrapUpTime - nowSeconds;
    if (waitTime < 0)
      return 0;
    return (int) waitTime;
  }

  /**
   * The check is a substring match, so "Available (On Demand)" also counts as connected while "On
   * Break" and "Logged Out" do not.
   */
  public boolean isConnected() {
    return this.status.contains(STATUS.AVAILABLE);
  }

  // The unused fields are still read so that an incomplete object is rejected
  AgentData(JSONObject data) throws JSONException {
    this.provisioningId = data.getString("id");
    this.mail = data.getString("email");

    data.getString("password");
    this.status = data.getString("status");
    this.state = data.getString("state");
    data.getInt("last_bridge_start");
    this.lastBridgeEnd = data.getInt("last_bridge_end");
    data.getInt("last_offered_call");
    data.getInt("last_status_change");
    data.getInt("no_answer_count");
    data.getInt("calls_answered");
    data.getInt("talk_time");
    this.maxWrapUpTime = data.getInt("wrap_up_time");
  }

  // Static

  static ArrayList<AgentData> parseAgentList(String dataString) throws JSONException {
    // A body without a "data" array throws. Array entries that fail to parse are skipped, so the
    // list can be shorter than the array.
    JSONObject data = new JSONObject(dataString);
    ArrayList<AgentData> datas = new ArrayList<>();
    JSONArray array = data.getJSONArray("data");

    for (int i = 0; i < array.length(); ++i) {
      try {
        datas.add(new AgentData(array.getJSONObject(i)));
      }
      catch (Exception e) { continue; }
    }
    return datas;
  }
}
