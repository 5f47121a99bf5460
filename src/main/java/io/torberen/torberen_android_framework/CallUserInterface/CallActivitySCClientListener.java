/*
 * Base activity for the call screen. It implements the client listener by routing every callback
 * that carries an event into one abstract dispatchEvent, so a subclass handles all event types in
 * one place and overrides only the callbacks that need extra work. Callbacks without an event
 * (agent connection, shutdown, errors and the three message overloads) are only logged.
 */
package io.torberen.torberen_android_framework.CallUserInterface;

import android.app.Activity;

import io.torberen.torberen_android_framework.CallError;
import io.torberen.torberen_android_framework.SCClientEvent;
import io.torberen.torberen_android_framework.SCClientListener;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import org.json.JSONObject;

public abstract class CallActivitySCClientListener extends Activity implements SCClientListener {
    private ClassLogger logger = new ClassLogger("CallActivitySCClientListener");

    /**
     * Called by every event-carrying callback below, on whatever thread that callback arrives;
     * CallActivity posts its own work to the UI thread.
     */
    abstract protected void dispatchEvent(SCClientEvent event);

    public void onAgentConnected(String agentName) {
        this.logger.info("onAgentConnected", agentName);
    }


    public void onAnswer(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    @Override
    public void onAudioOutputChange(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onConnectionReady(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onConnectionShutDown() {
        // Only logs here; CallActivity overrides this to finish.
        this.logger.info("onConnectionShutDown", "shutting down");
    }

    public void onCreated(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onError(CallError error) {
        this.logger.info("onError");
    }

    public void onHangup(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onHeld(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    @Override
    public void onInternetDown(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    @Override
    public void onInternetUP(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    @Override
    public void onLocalVideoInfo(SCClientEvent event) {
        this.dispatchEvent(event);
    }


    /**
     * The three overloads differ only by payload type, and each one ignores both of its arguments.
     */
    public void onMessage(String eventName, Integer data) {
        this.logger.info("onMessage");
    }

    public void onMessage(String eventName, String data) {
        this.logger.info("onMessage");
    }

    public void onMessage(String eventName, JSONObject data) {
        this.logger.info("onMessage");
    }

    public void onRemoteVideoInfo(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onRinging(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    @Override
    public void onTime(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onUnheld(SCClientEvent event) {
        this.dispatchEvent(event);
    }

    public void onUnhook(SCClientEvent event) {
        this.dispatchEvent(event);
    }

}
