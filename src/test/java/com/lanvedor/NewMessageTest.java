package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 8: a new message while the MIDlet is in the background. */
class NewMessageTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    void aMessageShowsAnAlertWhilePausedAndARefreshShowsNone() throws Exception {
        Handset.launchPaired();
        String me = AccountStore.getInstance().getDeviceId();
        MIDletBridge.getMIDletAccess().pauseApp();

        // Reading Ana's chat elsewhere sends a chats_update: a refresh, with no message to show.
        Handset.call("POST", "/api/device/" + me + "/mark_read", "{\"jid\":\"5511987654321@s.whatsapp.net\"}");
        Jid ana = Jid.of("5511987654321@s.whatsapp.net");
        // The refresh shows in the shared ChatStore once Ana's unread count drops to 0.
        Handset.await("the refresh", () -> ChatStore.getInstance().getContact(ana).getUnreadCount() == 0);
        // Gives a wrongly raised Alert time to appear before asserting that none did.
        Handset.pause(300);
        assertFalse(Handset.current() instanceof Alert);

        Handset.call("GET", "/api/device/5511933332222/qr.png", null);
        Handset.await("João paired", () -> "open".equals(Handset.call("GET", "/api/device/5511933332222/status", null).get("status").getAsString()));
        Handset.call("POST", "/api/device/5511933332222/send", "{\"to\":\"" + me + "@s.whatsapp.net\",\"text\":\"Bora jogar bola?\"}");
        Alert alert = Handset.awaitScreen(Alert.class);
        // The Alert text is the sender's number, a colon and space, then the message text.
        assertEquals("5511933332222: Bora jogar bola?", alert.getString());
    }
}
