package io.torberen.torberen_android_framework;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {

    final VertoSocketListener listener;
    final ChannelState channel;

    ReconnectTask(VertoSocketListener listener, ChannelState channel) {
        super();
        this.listener = listener;
        this.channel = channel;
    }

    @Override
    public void run() {
        SCLogger.e("VertoSignalingHandler::CreateWebsocket::onFailure", String.format("INTERNET :%b ", listener.handler.networkObserver.isNetworkAvailable()));
        // Skips the reconnect when the network is down or the socket has already reopened (open
        // true).
        if (listener.handler.internetConnected && !channel.open) {
            listener.handler.reconnectSocket(listener.socketId);
        }
    }
}
