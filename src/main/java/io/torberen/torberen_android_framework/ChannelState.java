package io.torberen.torberen_android_framework;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.WebSocket;

class ChannelState {
    interface StringFilter {
        boolean accept(String str);
    }
    boolean loggedIn;
    boolean open;
    int retryCount = 2;
    String serverUrl;
    String socketPath;
    String login;
    String password;
    String channelKey;
    WebSocket socket;
    int reconnectAttempts;
    final ArrayList<String> callIds = new ArrayList<>();
    final ArrayList<String> subscriptions = new ArrayList<>();
    /**
     * Visits call ids oldest first and stops at the first one the filter rejects; nothing
     * is removed here. The filter runs while the lock is held and must not call enqueue or remove,
     * since changing the list under the live iterator throws ConcurrentModificationException.
     */
    void forEachWhile(StringFilter filter) {
        synchronized (callIds) {
            Iterator<String> iterator = callIds.iterator();
            while (iterator.hasNext()) {
                String callId = iterator.next();
                if (!filter.accept(callId))
                    break;
            }
        }
    }
    void enqueue(String value){
        synchronized (callIds) {
            callIds.add(value);
        }
    }
    void remove(String value) {
        synchronized (callIds) {
            // Removes only the first equal entry; duplicates queued earlier stay.
            callIds.remove(value);
        }
    }
}
