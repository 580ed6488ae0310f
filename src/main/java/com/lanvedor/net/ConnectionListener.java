package com.lanvedor.net;

import com.lanvedor.protocol.ProtocolTreeNode;

/**
 * Core listener layer for connection events.
 */
public interface ConnectionListener {
    /**
     * Connection lifecycle callbacks. WhatsAppMIDlet hands "call" nodes from onNodeReceived to
     * VoiceCallManager and ignores the others.
     */
    void onConnected();
    void onDisconnected(String reason);
    void onAuthenticated();
    void onAuthFailed(String reason);
    void onNodeReceived(ProtocolTreeNode node);
    void onError(String error);
}
