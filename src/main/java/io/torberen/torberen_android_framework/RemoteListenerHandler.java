/*
 * Keeps a list of remote event listeners and fans each event out to all of them, in the order they
 * were added. Every notify method holds the handler's lock for the whole loop and calls one
 * callback per listener. It removes any listener whose callback throws, going through the iterator
 * so the removal is allowed in mid-loop. A dropped listener misses every later event of any kind,
 * because all methods share the one list. clear empties the list and then nulls it; after that,
 * addListener silently ignores new listeners.
 */
package io.torberen.torberen_android_framework;

import java.util.ArrayList;
import java.util.Iterator;

class RemoteListenerHandler {
    /**
     * Listeners are not checked for duplicates, so a listener added twice receives each event
     * twice.
     */
    private ArrayList<AIDLTorberenListenerInterface> listeners = new ArrayList<>();
    RemoteListenerHandler() {
        super();
    }
    /**
     * Synchronized with the notify methods, so a listener added from another thread waits until
     * any fan-out in progress has finished.
     */
    synchronized void addListener(AIDLTorberenListenerInterface listener) {
        if (listeners != null)
            listeners.add(listener);
    }

    synchronized void clear() {
        listeners.clear();
        listeners = null;
    }
    /**
     * Runs on the calling thread. The handler starts no threads, so the callbacks execute on
     * whichever thread reported the event.
     */
    synchronized void notifyCreated(final SCClientEvent event) {
        // Callbacks run while the lock is held, so a slow listener delays every other
        // notification. A listener must not call addListener or clear from inside a callback:
        // changing the list outside the iterator makes the next step of the loop throw
        // ConcurrentModificationException.
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onCreated(event);
            } catch (Exception e) {
                // Any exception removes the listener, not only a failed remote call. The loop then
                // continues with the next listener, so one listener's exception does not stop
                // delivery to the rest.
                iter.remove();
            }
        }
    }

    synchronized void notifyTime(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // The same rule applies here: a listener removed because onTime threw also misses
                // the unhook, hangup and other events that follow.
                listener.onTime(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyUnhook(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onUnhook(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyRinging(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onRinging(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyAnswer(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onAnswer(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyHangup(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onHangup(event);
            } catch (Exception e) {
                // A listener that throws while handling a hangup is removed too; it must be added
                // again to receive events for later calls.
                iter.remove();
            }
        }
    }

    synchronized void notifyLocalVideoInfo(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onLocalVideoInfo(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyRemoteVideoInfo(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onRemoteVideoInfo(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyHeld(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onHeld(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyUnheld(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onUnheld(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyInternetUp(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // Forwards to onInternetUP, whose name differs in case from this method's name.
                listener.onInternetUP(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyInternetDown(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onInternetDown(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }
    synchronized void notifyUpdateUI(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onUpdateUI(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyAudioOutputChange(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onAudioOutputChange(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    /**
     * Same delivery and removal rule. Reaches SCClient's onConnectionReady.
     */
    synchronized void notifyCallInfo(final SCClientEvent event) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onCallInfo(event);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    /**
     * Same delivery and removal rule, with an error code and its message.
     */
    synchronized void notifyError(final int code, final String detail) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // The code and detail are passed through as given, with no event object.
                listener.onError(code, detail);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    synchronized void notifyAgentConnected(final String msg) {
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // Only a message string is passed here, not an event.
                listener.onAgentConnected(msg);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }
    synchronized void notifyCallActivityCreate(){
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // Carries no data; listeners receive only the signal itself.
                listener.onCallActivityCreate();
            } catch (Exception e) {
                iter.remove();
            }
        }
    }
    synchronized void notifyCallActivityDestroy(){
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                listener.onCallActivityDestroy();
            } catch (Exception e) {
                iter.remove();
            }
        }
    }

    /**
     * The call id, message and its kind (1 JSON, 2 plain string, 3 integer) are forwarded
     * unchanged.
     */
    synchronized void notifyChannelInfoMessage(String callId, String message, int infoType) {
        // Each notify method differs only in the callback it invokes, so a change to the removal
        // rule has to be made in all of them.
        for (Iterator<AIDLTorberenListenerInterface> iter = listeners.iterator(); iter.hasNext(); ) {
            AIDLTorberenListenerInterface listener = iter.next();
            try {
                // All three values go out in one call per listener; the type is not checked
                // against the three documented kinds here.
                listener.onChannelInfoMessage(callId, message, infoType);
            } catch (Exception e) {
                iter.remove();
            }
        }
    }
}
