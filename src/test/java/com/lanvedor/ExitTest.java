/*
 * Registers the MIDlet by SMS, starts a call and backs out of the call screen with the call still
 * ringing, then presses Sair. It checks that the MIDlet ends, the call is back to idle, the socket
 * is closed and no thread is still inside BaileysBridgeClient.run.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.ui.CallScreen;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.voice.VoiceCallManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 12: Sair stops the sync, closes the socket, ends a call and ends the MIDlet. */
class ExitTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    void exitStopsEverything() throws Exception {
        Handset.launchRegistered("11912345678");
        // The sync runs on its own thread; this looks for a thread whose stack is inside
        // BaileysBridgeClient.run.
        Handset.await("the sync", () -> Handset.running(BaileysBridgeClient.class));
        Handset.command("Fazer Chamada");
        Handset.awaitScreen(CallScreen.class);
        Handset.command("Voltar");
        Handset.awaitScreen(ChatListCanvas.class);
        // Voltar leaves the call screen without ending the call, so Sair has a live call to end.
        assertEquals(VoiceCallManager.STATE_CALLING, VoiceCallManager.getInstance().getState());

        Handset.command("Sair");
        Handset.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WhatsAppMIDlet));
        assertEquals(VoiceCallManager.STATE_IDLE, VoiceCallManager.getInstance().getState());
        assertFalse(SocketConnectionManager.getInstance().isConnected());
        // Polled rather than asserted, since the sync thread may leave run after the MIDlet has
        // ended.
        Handset.await("the sync to stop", () -> !Handset.running(BaileysBridgeClient.class));
    }
}
