package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.storage.AccountStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;

import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 1: the first screen follows the stored registration state. */
class LaunchTest {

    @Test
    void showsQrWhileUnregisteredAndChatListOnceRegistered() throws Exception {
        int closed = Handset.closedPort();
        System.setProperty("bridge.url", "http://127.0.0.1:" + closed + "/server/whatsapp");
        System.setProperty("bridge.host", "127.0.0.1");
        System.setProperty("bridge.port", String.valueOf(closed));
        Handset.launch();
        Handset.awaitScreen(QRCodeScreen.class);
        // The first launch already stores its device ID, so the next launch has the same one.
        RecordStore rs = RecordStore.openRecordStore("wa_account", false);
        String record = new String(rs.getRecord(1), StandardCharsets.UTF_8);
        rs.closeRecordStore();
        assertTrue(record.endsWith(AccountStore.getInstance().getDeviceId()));

        AccountStore.getInstance().setRegistered(true);
        AccountStore.getInstance().save();
        // startApp runs again on every resume and reads the stored state.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Handset.awaitScreen(ChatListCanvas.class);
        assertTrue(AccountStore.getInstance().isRegistered());
    }
}
