/*
 * With a ten-minute pairing delay the bridge never pairs the device during the test, so pressing
 * Pular QR once the QR image has been served must by itself take the MIDlet to its chat list with
 * the account marked registered.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.storage.AccountStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 2: Pular QR registers the account without pairing and leaves the QR screen. */
class SkipQrTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    void skipRegistersWithoutPairing() throws Exception {
        Handset.startStandIns(600_000);
        Handset.launch();
        Handset.awaitScreen(QRCodeScreen.class);
        String id = AccountStore.getInstance().getDeviceId();
        Handset.await("the QR image", () -> Handset.console().contains(id + "/qr.png -> 200"));

        Handset.command("Pular QR");
        Handset.awaitScreen(ChatListCanvas.class);
        assertTrue(AccountStore.getInstance().isRegistered());
        // The bridge still reports qr, which shows the skip registered the account without pairing
        // it at the bridge.
        assertEquals("qr", Handset.call("GET", "/api/device/" + id + "/status", null).get("status").getAsString());
    }
}
