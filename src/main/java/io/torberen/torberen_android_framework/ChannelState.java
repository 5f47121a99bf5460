package io.torberen.torberen_android_framework;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.WebSocket;

class ChannelState {
    interface StringFilter {
        boolean accept(String str);
    }
    boolean connected;
    boolean open;
    int retryCount;
    String channelId;
    String channelName;
    String channelToken;
    String channelUrl;
    String channelKey;
    WebSocket socket;
    int sequence;
    final ArrayList<String> pendingMessages;
    final ArrayList<String> sentMessages;
    {
        connected = false;
        open = false;
        retryCount = 2;
        channelId = null;
        channelName = null;
        channelToken = null;
        channelUrl = null;
        channelKey = null;
        socket = null;
        sequence = 0;
        pendingMessages = new ArrayList<>();
        sentMessages = new ArrayList<>();
    }
    /**
     * Visits pending messages oldest first and stops at the first one the filter rejects; nothing
     * is removed here. The filter runs while the lock is held and must not call enqueue or remove,
     * since changing the list under the live iterator throws ConcurrentModificationException.
     */
    void drainWhile(StringFilter filter) {
        synchronized (pendingMessages) {
            Iterator<String> iterator;

            iterator = pendingMessages.iterator();
            while (iterator.hasNext()) {
                String callerContext = iterator.next();
                if (!filter.accept(callerContext))
                    break;
            }
        }
    }
    void enqueue(String value){
        synchronized (pendingMessages) {
            pendingMessages.add(value);
        }
    }
    void remove(String value) {
        synchronized (pendingMessages) {
            // Removes only the first equal entry; duplicates queued earlier stay.
            pendingMessages.remove(value);
        }
    }
}
