package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvedor.model.ChatMessage;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ConversationCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 5: a conversation. */
class ConversationTest {
    /**
     * Ana's JID from the seed; the store lookups and bridge queries below both key on it.
     */
    private static final Jid ANA = Jid.of("5511987654321@s.whatsapp.net");

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    /**
     * Returns the store's current vector for Ana, so each poll sees messages added since the last
     * call.
     */
    private static Vector<?> messages() {
        return ChatStore.getInstance().getMessages(ANA);
    }

    /**
     * Linear search by message ID that gives null when the message is absent; inside an await that
     * null throws, and Handset counts the throw as not yet.
     */
    private static ChatMessage message(String id) {
        for (Object o : messages()) {
            if (id.equals(((ChatMessage) o).getId())) return (ChatMessage) o;
        }
        return null;
    }

    /**
     * Lists up to 50 of this device's chats on the bridge and returns the one whose jid matches,
     * or null; the device path is built from the stored device ID.
     */
    private static JsonObject bridgeChat(String jid) throws Exception {
        String me = "/api/device/" + AccountStore.getInstance().getDeviceId();
        for (JsonElement c : Handset.call("GET", me + "/chats?limit=50", null).getAsJsonArray("chats")) {
            if (jid.equals(c.getAsJsonObject().get("jid").getAsString())) return c.getAsJsonObject();
        }
        return null;
    }

    @Test
    void readsPagesShowsImagesAndRepliesWithAQuote() throws Exception {
        Handset.launchPaired();
        Handset.key(Canvas.FIRE);
        Handset.awaitScreen(ConversationCanvas.class);
        Handset.await("the newest 15 messages", () -> messages().size() == 15);
        assertEquals("Foi em Paraty, no feriado", ((ChatMessage) messages().lastElement()).getText());
        // Read through the bridge, not the store, so this proves opening the chat reached the
        // server.
        Handset.await("the chat marked read", () -> bridgeChat(ANA.getRawString()).get("unread").getAsInt() == 0);
        Handset.await("the picture of the image message", () -> message("ana34").getImage() != null);

        // Paging up to the top loads the older pages: 15 more, then the last 6.
        Handset.await("the older pages", () -> {
            // Each poll presses LEFT again, so the key repeats every 50 ms until the store holds
            // all 36.
            Handset.key(Canvas.LEFT);
            return messages().size() == 36;
        });
        // Once every page is merged, the oldest message ID comes first.
        assertEquals("ana01", ((ChatMessage) messages().firstElement()).getId());

        // The reply quotes the selected message, which the bridge check below expects to be Ana's
        // last one.
        Handset.command("Selecionar Msg");
        Handset.command("Responder");
        Handset.awaitScreen(TextBox.class).setString("Que demais!");
        Handset.command("Enviar");
        Handset.awaitScreen(ConversationCanvas.class);
        String me = "/api/device/" + AccountStore.getInstance().getDeviceId();
        Handset.await("the reply on the bridge", () -> {
            JsonElement last = null;
            // limit=1 asks for the newest message only; the loop keeps the last element of
            // whatever array comes back.
            for (JsonElement m : Handset.call("GET", me + "/messages?jid=" + ANA.getRawString() + "&limit=1", null).getAsJsonArray("messages")) last = m;
            return last != null && "Que demais!".equals(last.getAsJsonObject().get("text").getAsString())
                    && "Foi em Paraty, no feriado".equals(last.getAsJsonObject().get("quotedText").getAsString());
        });
    }
}
