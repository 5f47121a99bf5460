/*
 * Callback for errors, agent creation and a sent calling card.
 */
package io.torberen.torberen_android_framework.Partner;

import io.torberen.torberen_android_framework.Agent.Agent;

public interface PartnerInterface
{
    void onError(Exception e);
    void onAgentCreated(Agent agent);
    void onCallingCartSent();
}
