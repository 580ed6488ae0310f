/*
 * Opens the settings screen from the chat list twice, each time reaching the list by Pular QR
 * while a 600 s delay holds off pairing. The first visit checks the bridge URL shown and that Novo
 * QR Code clears the stored registration. The second saves a name and a device ID and reloads them
 * from storage.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvedor.storage.AccountStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;
import com.lanvedor.ui.SettingsScreen;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 10: the settings screen, reached from the chat list. */
class SettingsTest {

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    /** To the chat list without pairing, so the bridge keeps asking for a QR scan. */
    private static void skipQr() {
        Handset.awaitScreen(QRCodeScreen.class);
        Handset.command("Pular QR");
        Handset.awaitScreen(ChatListCanvas.class);
    }

    @Test
    void newQrUnregistersAndSaveStoresNameAndDeviceId() throws Exception {
        Handset.startStandIns(600_000);
        Handset.launch();
        skipQr();
        AccountStore account = AccountStore.getInstance();

        Handset.command("Configurações");
        SettingsScreen settings = Handset.awaitScreen(SettingsScreen.class);
        assertEquals(Handset.bridge.baseUrl(), ((StringItem) settings.get(2)).getText());
        Handset.command("Novo QR Code");
        Handset.awaitScreen(QRCodeScreen.class);
        // Reloaded from storage, so the check sees what Novo QR Code saved and not only the
        // in-memory flag.
        account.load();
        assertFalse(account.isRegistered());
        skipQr();

        Handset.command("Configurações");
        settings = Handset.awaitScreen(SettingsScreen.class);
        ((TextField) settings.get(0)).setString("Maria ");
        ((TextField) settings.get(1)).setString("5511900001111");
        Handset.command("Salvar");
        Handset.awaitScreen(ChatListCanvas.class);
        // Both fields are cleared before load, so the values checked below can only come from
        // storage.
        account.setPushName("");
        account.setDeviceId("");
        account.load();
        // The trailing space typed after Maria must be gone once the name is saved.
        assertEquals("Maria", account.getPushName());
        assertEquals("5511900001111", account.getDeviceId());
    }
}
