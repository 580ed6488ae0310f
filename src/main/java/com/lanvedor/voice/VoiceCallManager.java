/*
 * Tracks a single voice call through idle, calling, ringing and active states, moved along by
 * local calls (startCall, acceptCall, endCall) and by incoming call stanzas passed to
 * handleCallStanza. Signaling goes out through SocketConnectionManager as "call" nodes holding an
 * offer, accept or terminate child, all tagged with the current call id. Once a call becomes
 * active, a background thread listens for datagrams on the account's call port and hands each
 * packet to VoiceAudioEngine for playback. The state-changing methods share the instance lock,
 * while the receiver loop is stopped through the volatile streaming flag and the shared
 * connection.
 */
package com.lanvedor.voice;

import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.protocol.Jid;
import com.lanvedor.protocol.KeyValue;
import com.lanvedor.protocol.ProtocolTreeNode;
import com.lanvedor.storage.AccountStore;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Voice call signaling and media manager.
 * Handles voice calls via call signaling stanzas and
 * raw UDP datagram streams.
 */
public class VoiceCallManager implements Runnable {
    /**
     * When a call ends, listeners get STATE_IDLE rather than STATE_ENDED, because endCall holds
     * STATE_ENDED only while it runs and resets to STATE_IDLE before it returns.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_RINGING = 2;
    public static final int STATE_ACTIVE = 3;
    public static final int STATE_ENDED = 4;

    public interface CallListener {
        void onCallStateChanged(int state, Jid peer, String message);
    }

    private static VoiceCallManager instance;
    private int state;
    private Jid activePeer;
    private String callId;
    /**
     * Volatile because the receiver thread stores the connection while endCall, on another thread,
     * reads and closes it.
     */
    private volatile DatagramConnection udpConnection;
    private Thread udpThread;
    /**
     * Read by the receiver loop without the lock, so it is volatile.
     */
    private volatile boolean streaming;
    private CallListener listener;

    private VoiceCallManager() {
        state = STATE_IDLE;
        streaming = false;
    }

    public static synchronized VoiceCallManager getInstance() {
        if (instance == null) instance = new VoiceCallManager();
        return instance;
    }

    public synchronized void setCallListener(CallListener listener) {
        this.listener = listener;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized Jid getActivePeer() {
        return activePeer;
    }

    public synchronized String getCallId() {
        return callId;
    }

    /**
     * Initiate a voice call to a peer.
     */
    public synchronized void startCall(Jid peer) {
        // A new call while not idle is ignored and sends no notification.
        if (state != STATE_IDLE) return;
        this.activePeer = peer;
        // This id goes into the offer, and an incoming accept must carry the same id before
        // handleCallStanza makes the call active.
        this.callId = "call_" + System.currentTimeMillis();
        state = STATE_CALLING;
        // Listeners hear "Calling..." before the offer is sent, so a failed send shows
        // "Calling..." followed by an idle notice with the failure text.
        notifyState(state, activePeer, "Calling...");

        try {
            // Send offer stanza
            ProtocolTreeNode offer = new ProtocolTreeNode("offer", new KeyValue[] {
                new KeyValue("call-id", callId),
                new KeyValue("call-creator", AccountStore.getInstance().getFullJidString()),
                new KeyValue("media", "audio"),
                new KeyValue("port", String.valueOf(AccountStore.getInstance().getCallPort()))
            });

            ProtocolTreeNode callStanza = new ProtocolTreeNode("call", new KeyValue[] {
                new KeyValue("to", peer.getRawString()),
                new KeyValue("id", "call_stanza_" + System.currentTimeMillis())
            }, offer);

            SocketConnectionManager.getInstance().sendNode(callStanza);
            // No audio stream starts here; it starts only when the peer's matching accept arrives.
            VoiceAudioEngine.playCallRingTone();
        } catch (Exception e) {
            // activePeer is already set, so endCall also tries to send a terminate to the peer.
            endCall("Signaling failed: " + e.getMessage());
        }
    }

    /**
     * Accept incoming voice call offer.
     */
    public synchronized void acceptCall() {
        if (state != STATE_RINGING || activePeer == null) return;
        // The call is marked active and reported before the accept is sent; if sending fails,
        // endCall reports idle with the error.
        state = STATE_ACTIVE;
        notifyState(state, activePeer, "Connected");

        try {
            ProtocolTreeNode accept = new ProtocolTreeNode("accept", new KeyValue[] {
                new KeyValue("call-id", callId),
                new KeyValue("port", String.valueOf(AccountStore.getInstance().getCallPort()))
            });

            ProtocolTreeNode callStanza = new ProtocolTreeNode("call", new KeyValue[] {
                new KeyValue("to", activePeer.getRawString()),
                new KeyValue("id", "call_accept_" + System.currentTimeMillis())
            }, accept);

            SocketConnectionManager.getInstance().sendNode(callStanza);
            startUdpAudioStream();
        } catch (Exception e) {
            endCall("Accept failed: " + e.getMessage());
        }
    }

    /**
     * Terminate active voice call.
     */
    public synchronized void endCall(String reason) {
        // A hangup when idle does nothing, so a repeated endCall or a stray terminate sends
        // nothing.
        if (state == STATE_IDLE) return;
        state = STATE_ENDED;
        // The stream is stopped before the terminate is sent, so no more frames are played once
        // the call is ending.
        stopUdpAudioStream();

        if (activePeer != null) {
            try {
                ProtocolTreeNode terminate = new ProtocolTreeNode("terminate", new KeyValue[] {
                    new KeyValue("call-id", callId != null ? callId : ""),
                    new KeyValue("reason", reason != null ? reason : "hangup")
                });
                ProtocolTreeNode callStanza = new ProtocolTreeNode("call", new KeyValue[] {
                    new KeyValue("to", activePeer.getRawString()),
                    new KeyValue("id", "call_term_" + System.currentTimeMillis())
                }, terminate);
                SocketConnectionManager.getInstance().sendNode(callStanza);
            } catch (Exception e) {}
        }

        // The peer is still set when listeners are notified, so they can tell which call ended;
        // the fields are cleared after.
        notifyState(STATE_IDLE, activePeer, reason);
        activePeer = null;
        callId = null;
        state = STATE_IDLE;
    }

    /**
     * Dispatch incoming call stanza signaling.
     */
    public synchronized void handleCallStanza(ProtocolTreeNode node) {
        if (node == null) return;
        Jid from = Jid.of(node.getAttribute("from"));
        ProtocolTreeNode offer = node.getChild("offer");
        // An offer that comes while a call is under way leaves that call as it is.
        if (offer != null && state == STATE_IDLE) {
            this.activePeer = from;
            this.callId = offer.getAttribute("call-id");
            state = STATE_RINGING;
            notifyState(state, activePeer, "Incoming call...");
            VoiceAudioEngine.playCallRingTone();
            return;
        }

        ProtocolTreeNode accept = node.getChild("accept");
        // Only the peer being called can accept, and only for this call.
        if (accept != null && state == STATE_CALLING && from.equals(activePeer) && callId.equals(accept.getAttribute("call-id"))) {
            state = STATE_ACTIVE;
            notifyState(state, activePeer, "Call active");
            startUdpAudioStream();
            return;
        }

        ProtocolTreeNode terminate = node.getChild("terminate");
        if (terminate != null) {
            String reason = terminate.getAttribute("reason");
            // A missing reason becomes "Call ended by peer", and endCall then sends its own
            // terminate back.
            endCall(reason != null ? reason : "Call ended by peer");
        }
    }

    /**
     * Start the UDP audio receiver thread.
     */
    private void startUdpAudioStream() {
        // A second start while streaming is ignored, so only one receiver thread runs per call.
        if (streaming) return;
        streaming = true;
        udpThread = new Thread(this);
        udpThread.start();
    }

    private void stopUdpAudioStream() {
        // The loop checks this flag only between packets; the connection is closed too because the
        // loop may be waiting in receive.
        streaming = false;
        try {
            if (udpConnection != null) udpConnection.close();
        } catch (Exception e) {}
        udpConnection = null;
    }

    public void run() {
        // The same port sent to the peer in the offer or accept.
        int port = AccountStore.getInstance().getCallPort();
        DatagramConnection conn = null;
        try {
            // A datagram URL with no host opens a server-mode connection that receives on the
            // given local port.
            conn = (DatagramConnection) Connector.open("datagram://:" + port);
            udpConnection = conn;
            // A packet larger than 1024 bytes is cut to the buffer size.
            byte[] buffer = new byte[1024];
            Datagram dg = conn.newDatagram(buffer, buffer.length);

            // A call that ended before the connection was stored ends the loop here.
            while (streaming) {
                conn.receive(dg);
                int len = dg.getLength();
                if (len > 0) {
                    // The frame is copied because the datagram's buffer is reused for the next
                    // receive while playAudio works on another thread.
                    byte[] audioFrame = new byte[len];
                    System.arraycopy(dg.getData(), 0, audioFrame, 0, len);
                    // Play each received frame as it arrives
                    VoiceAudioEngine.getInstance().playAudio(audioFrame, "audio/amr");
                }
                // receive shrinks the datagram length to the last packet's size, so without this
                // reset the next packet would be cut to that size.
                dg.setLength(buffer.length);
            }
        } catch (Exception e) {
        } finally {
            // Closed here too, for a call that ended before stopUdpAudioStream could see it.
            try { if (conn != null) conn.close(); } catch (Exception e) {}
        }
    }

    /**
     * Every caller holds the instance lock, so the listener runs on the caller's thread while that
     * lock is held.
     */
    private void notifyState(int state, Jid peer, String message) {
        if (listener != null) {
            listener.onCallStateChanged(state, peer, message);
        }
    }
}
