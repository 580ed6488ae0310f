/*
 * Acts as the MIDlet entry point, the screen controller that every screen calls to move on, and
 * the listener for connection events and bridge messages. startApp registers this object with both
 * network singletons and opens the QR code screen or the chat list, depending on the stored
 * registration flag. Network callbacks arrive off the UI thread, so they hand their screen work to
 * Display.callSerially. The fields for the current conversation canvas and the background flag are
 * shared state between navigation, the lifecycle methods and those callbacks.
 */
package com.lanvedor;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.net.ConnectionListener;
import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.protocol.Jid;
import com.lanvedor.protocol.ProtocolTreeNode;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.CallScreen;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.ConversationCanvas;
import com.lanvedor.ui.QRCodeScreen;
import com.lanvedor.ui.RegistrationScreen;
import com.lanvedor.ui.ScreenController;
import com.lanvedor.ui.SettingsScreen;
import com.lanvedor.voice.VoiceCallManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * WhatsAppMIDlet — J2ME entry point.
 */
public class WhatsAppMIDlet extends MIDlet implements ScreenController, ConnectionListener,
        BaileysBridgeClient.MessageListener {

    /**
     * Taken once in the constructor; every screen switch in this class goes through it.
     */
    private Display display;
    private ChatListCanvas chatListCanvas;
    /**
     * Non-null only after showConversation. showQRCodeScreen, showChatList and the
     * session-disconnect handler clear it, so onNewMessage refreshes a conversation only while
     * that is the last one opened.
     */
    private ConversationCanvas currentConversationCanvas;
    private CallScreen currentCallScreen;
    /**
     * Created on first use, then reused and reset with a new status line.
     */
    private QRCodeScreen qrCodeScreen;
    
    /**
     * Set by pauseApp and cleared by startApp; onNewMessage reads it to decide whether to raise an
     * alert.
     */
    private boolean isAppInBackground = false;

    public WhatsAppMIDlet() {
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        isAppInBackground = false;
        // startApp also runs when the MIDlet resumes after pauseApp, so this registration runs
        // again on each resume.
        SocketConnectionManager.getInstance().addConnectionListener(this);
        BaileysBridgeClient.getInstance().setMessageListener(this);

        // If not registered, show QRCode screen
        if (!AccountStore.getInstance().isRegistered()) {
            // The registration flag comes from AccountStore, so a flag cleared by
            // onSessionDisconnected sends the next start to the QR screen.
            showQRCodeScreen();
        } else {
            showChatList();
        }
    }

    protected void pauseApp() {
        isAppInBackground = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the sync first, then closes the socket, then ends any call with a reason string.
        BaileysBridgeClient.getInstance().stopBackgroundSync();
        SocketConnectionManager.getInstance().disconnect();
        VoiceCallManager.getInstance().endCall("App destroyed");
    }

    // --- ScreenController ---

    public void showQRCodeScreen() {
        // The canvas field and the store's active conversation are cleared together, so both agree
        // that no conversation is open.
        currentConversationCanvas = null;
        ChatStore.getInstance().setActiveConversation(null);
        if (qrCodeScreen == null) {
            qrCodeScreen = new QRCodeScreen(this);
        } else {
            // An existing screen is reset with this prompt; onSessionDisconnected resets it with a
            // different message.
            qrCodeScreen.reset("Conecte seu WhatsApp");
        }
        display.setCurrent(qrCodeScreen);
    }

    public void showRegistration() {
        RegistrationScreen reg = new RegistrationScreen(this);
        display.setCurrent(reg);
    }

    /**
     * The chat list canvas is kept for the MIDlet's lifetime, and on return it is refreshed rather
     * than recreated. Every path to the chat list passes here, so the background sync and the
     * socket connection start here; both ignore a repeat.
     */
    public void showChatList() {
        BaileysBridgeClient.getInstance().startBackgroundSync();
        SocketConnectionManager.getInstance().connect();
        currentConversationCanvas = null;
        ChatStore.getInstance().setActiveConversation(null);
        if (chatListCanvas == null) {
            chatListCanvas = new ChatListCanvas(this);
        } else {
            chatListCanvas.refresh();
        }
        display.setCurrent(chatListCanvas);
    }

    public void showConversation(Contact contact) {
        // A null contact skips the unread reset but still opens a conversation canvas, which
        // receives the null.
        if (contact != null) {
            // The unread count is zeroed both on the Contact object and in ChatStore, so the list
            // and the store show the same count.
            contact.setUnreadCount(0);
            ChatStore.getInstance().setActiveConversation(contact.getJid());
            ChatStore.getInstance().clearUnread(contact.getJid());
        }
        // A new canvas is built on each call, so nothing from the previous conversation's canvas
        // is kept.
        currentConversationCanvas = new ConversationCanvas(this, contact);
        display.setCurrent(currentConversationCanvas);
    }

    public void showCallScreen(Jid remoteJid, boolean isOutgoing) {
        currentCallScreen = new CallScreen(this, remoteJid, isOutgoing);
        display.setCurrent(currentCallScreen);
    }

    public void showSettings() {
        SettingsScreen settings = new SettingsScreen(this);
        display.setCurrent(settings);
    }

    /**
     * Shows any displayable without changing currentConversationCanvas or the store's active
     * conversation.
     */
    public void setDisplayable(Displayable d) {
        display.setCurrent(d);
    }

    public void exitApp() {
        // MIDP's notifyDestroyed does not call destroyApp, so the cleanup is run here first.
        destroyApp(false);
        notifyDestroyed();
    }

    // --- ConnectionListener & MessageListener ---

    public void onConnected() {}
    public void onDisconnected(String reason) {}
    public void onAuthenticated() {}
    public void onAuthFailed(String errorMessage) {}
    /**
     * Only nodes tagged "call" are acted on; every other node is ignored.
     */
    public void onNodeReceived(ProtocolTreeNode node) {
        // Call signalling (offer, accept, terminate) drives the voice call state.
        if ("call".equals(node.getTag())) {
            VoiceCallManager.getInstance().handleCallStanza(node);
        }
    }
    public void onError(String details) {}

    public void onNewMessage(final ChatMessage message) {
        try {
            // Vibrates for 250 ms on the calling thread, before the UI work is queued; any
            // Throwable is swallowed so the refresh still happens.
            display.vibrate(250);
        } catch (Throwable t) {
            // Vibrate not supported or error occurred; suppress exception to avoid crash
        }

        // callSerially runs the refresh on the UI event thread, after pending paint events, so the
        // canvases are never touched from the network thread.
        display.callSerially(new Runnable() {
            public void run() {
                // Refresh chat list / current conversation canvas
                if (currentConversationCanvas != null) {
                    currentConversationCanvas.refresh();
                }
                if (chatListCanvas != null) {
                    chatListCanvas.refresh();
                }

                // If app is in background, show a notification alert. A null message is only the
                // refresh signal and has nothing to show.
                if (isAppInBackground && message != null) {
                    // The alert text is the sender's JID user, then ": ", then the message text.
                    Alert alert = new Alert("WhatsApp",
                            new StringBuffer().append(message.getRemoteJid().getUser()).append(": ").append(message.getText()).toString(),
                            null, AlertType.INFO);
                    alert.setTimeout(3000);
                    // Because the alert is shown alone, MIDP returns to the screen that was
                    // current once the 3000 ms timeout ends.
                    display.setCurrent(alert);
                }
            }
        });
    }

    public void onCallReceived(final String callerJid, final String callType) {
        try {
            // A one-second vibration plus the alarm sound; a device that supports neither throws,
            // and that is swallowed.
            display.vibrate(1000);
            AlertType.ALARM.playSound(display);
        } catch (Throwable t) {
            // Non-critical, suppress error
        }

        display.callSerially(new Runnable() {
            public void run() {
                // callType is not used. false opens the screen for an incoming call.
                showCallScreen(Jid.of(callerJid), false);
            }
        });
    }

    public void onSessionDisconnected() {
        // Runs on the caller's thread; the screen change below is queued to the UI thread.
        System.out.println(">>> [SESSION DISCONNECTED] Returning to QRCodeScreen...");
        display.callSerially(new Runnable() {
            public void run() {
                AccountStore account = AccountStore.getInstance();
                // Saving the cleared flag makes the next startApp open the QR screen instead of
                // the chat list.
                account.setRegistered(false);
                account.save();

                // Background sync is stopped here, and showChatList starts it again after
                // re-registration.
                BaileysBridgeClient.getInstance().stopBackgroundSync();

                currentConversationCanvas = null;
                ChatStore.getInstance().setActiveConversation(null);

                if (qrCodeScreen == null) {
                    qrCodeScreen = new QRCodeScreen(WhatsAppMIDlet.this);
                } else {
                    qrCodeScreen.reset("Sess\u00e3o desconectada. Escaneie novamente.");
                }
                display.setCurrent(qrCodeScreen);
            }
        });
    }
}
