package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bridge.BridgeServer;
import bridge.CallServer;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.ConversationCanvas;
import com.lanvedor.ui.QRCodeScreen;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 7: the background sync. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest {
    // A member of the seed's group: the stand-in knows his name, Carlos.
    private static final String CARLOS = "5511955554444";

    @BeforeAll
    static void start() throws Exception {
        Handset.launchPaired();
    }

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    @Order(1)
    void aMessageFromAnotherAccountReachesTheOpenConversationAndTheList() throws Exception {
        Handset.call("GET", "/api/device/" + CARLOS + "/qr.png", null);
        Handset.await("Carlos paired", () -> "open".equals(Handset.call("GET", "/api/device/" + CARLOS + "/status", null).get("status").getAsString()));
        Handset.command("Novo Chat");
        ((TextField) Handset.awaitScreen(Form.class).get(0)).setString(CARLOS);
        Handset.command("Criar Chat");
        Handset.awaitScreen(ConversationCanvas.class);

        String me = AccountStore.getInstance().getDeviceId() + "@s.whatsapp.net";
        Handset.call("POST", "/api/device/" + CARLOS + "/send", "{\"to\":\"" + me + "\",\"text\":\"Chego em 10 minutos\"}");
        Jid carlos = Jid.of(CARLOS + "@s.whatsapp.net");
        Handset.await("the message in the conversation", () -> "Chego em 10 minutos".equals(
                ((ChatMessage) ChatStore.getInstance().getMessages(carlos).lastElement()).getText()));
        Contact top = (Contact) ChatStore.getInstance().getContacts().firstElement();
        assertEquals(carlos, top.getJid());
        assertEquals("Chego em 10 minutos", top.getStatusText());
        // The contact was named by its number, so it takes the name the message brings.
        assertEquals("Carlos", top.getName());
        Handset.command("Voltar");
    }

    @Test
    @Order(2)
    void syncStoppedAndStartedWhileItsRequestWaitsKeepsOneLoop() {
        BaileysBridgeClient sync = BaileysBridgeClient.getInstance();
        sync.stopBackgroundSync();
        sync.startBackgroundSync();
        // The old loop ends once its request is answered.
        Handset.await("one sync loop", () -> Handset.threads(BaileysBridgeClient.class, "run") == 1);
    }

    @Test
    @Order(3)
    void aBridgeThatNoLongerKnowsTheDeviceBringsBackTheQrScreen() throws Exception {
        BridgeServer old = Handset.bridge;
        CallServer oldCalls = Handset.calls;
        // A restarted bridge: the waiting sync on the old one ends, the next one reaches the new one.
        Handset.startStandIns(1500);
        Handset.awaitScreen(QRCodeScreen.class);
        assertFalse(AccountStore.getInstance().isRegistered());
        old.stop();
        oldCalls.stop();
        // Paired again with the new one.
        Handset.awaitScreen(ChatListCanvas.class);
    }

    @Test
    @Order(4)
    void aStoppedBridgeBringsBackTheQrScreen() {
        // Once a sync has been answered, the next one waits at the bridge for an event.
        int mark = Handset.console().length();
        Handset.await("a sync answered", () -> Handset.console().indexOf("/sync -> 200", mark) > 0);
        Handset.pause(500);
        Handset.bridge.stop();
        Handset.awaitScreen(QRCodeScreen.class);
        assertFalse(AccountStore.getInstance().isRegistered());
    }
}
