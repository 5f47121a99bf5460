package io.torberen.torberen_android_framework;

import java.util.Timer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Listens to a verto socket and forwards its events to the signaling handler.
 */
class VertoSocketListener extends WebSocketListener {

    /**
     * Bound to one socket name for its whole life. Every event looks up the current ChannelState
     * by that name.
     */
    final VertoSignalingHandler handler;
    final String socketId;

    VertoSocketListener(VertoSignalingHandler handler, String socketId) {
        super();
        this.handler = handler;
        this.socketId = socketId;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        SCLogger.i("Websocket closed for ", socketId);

        ChannelState channel = handler.findCallGroup(socketId);
        if (channel != null) {
            // open false stops sendToSocket from using this socket and lets a pending
            // ReconnectTask proceed.
            channel.open = false;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        SCLogger.i("Websocket onClosing for ", socketId);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        SCLogger.e("VertoSignalingHandler::CreateWebsocket::onFailure", String.format("%s , %s", socketId, t.getLocalizedMessage()), t);
        ChannelState channel = handler.findCallGroup(socketId);
        if (channel != null) {
            channel.open = false;
            SCLogger.e("VertoSignalingHandler::CreateWebsocket::onFailure", String.format("INTERNET :%b ", handler.networkObserver.isNetworkAvailable()));

            // A reconnect is scheduled only for a socket that had logged in, with fewer than 5
            // attempts since the last open, network available and no reconnect already pending.
            // A socket that never logged in, or that used up its 5 attempts, is reported. Else,
            // with a timer pending or the network down (its return reconnects every socket),
            // nothing is scheduled or reported.
            if (channel.loggedIn && channel.reconnectAttempts < 5 && handler.networkObserver.isNetworkAvailable() && handler.reconnectTimer == null) {
                handler.reconnectTimer = new Timer();
                // Runs after 1000 ms. reconnectSocket then cancels and clears reconnectTimer so
                // the next failure can schedule again.
                handler.reconnectTimer.schedule(new ReconnectTask(this, channel), 1000L);
            } else if (!channel.loggedIn || channel.reconnectAttempts >= 5) {
                handler.reportSocketError(true, channel.channelKey, null, "reached max connection attempt", "socket::onFailure");
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        SCLogger.d("VertoSignalingHandler", "message for " + socketId + " :" + text);
        handler.handleSocketMessage(text, socketId);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
        // Binary frames are ignored.
        SCLogger.d("byte for " + socketId, "bytes");
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        ChannelState channel = handler.findCallGroup(socketId);
        SCLogger.d("VertoSignalingHandler", "socket " + socketId + " open");
        if (channel != null) {
            // A successful open resets the attempt counter, marks the socket open and logs in at
            // once.
            channel.reconnectAttempts = 0;
            channel.open = true;
            handler.loginSocket(socketId);
        }
    }


}
