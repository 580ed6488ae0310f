/*
 * Runs the pairing path end to end: the MIDlet opens its QR screen, the bridge pairs the device
 * after a delay, and the test checks the status before and after pairing, the registered account
 * and the seed's three chats.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 2: the QR screen shows the bridge's code and, once the phone has scanned it, the chats. */
class PairByQrTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    void pairingEndsOnTheChatListWithTheAccountRegistered() throws Exception {
        Handset.startStandIns(1500);
        Handset.launch();
        Handset.awaitScreen(QRCodeScreen.class);
        String id = AccountStore.getInstance().getDeviceId();
        // The first qr.png request starts the 1500 ms pairing timer, so once it has been answered
        // with 200 the device is not yet paired and its status reads qr.
        Handset.await("the QR image", () -> Handset.console().contains(id + "/qr.png -> 200"));
        assertEquals("qr", Handset.call("GET", "/api/device/" + id + "/status", null).get("status").getAsString());

        Handset.awaitScreen(ChatListCanvas.class);
        assertTrue(AccountStore.getInstance().isRegistered());
        assertEquals("open", Handset.call("GET", "/api/device/" + id + "/status", null).get("status").getAsString());
        Handset.await("the seed's chats", () -> ChatStore.getInstance().getContacts().size() == 3);
    }
}
