package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.lanvedor.model.ChatMessage;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ConversationCanvas;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 6: a voice note recorded in a conversation. */
class VoiceNoteTest {
    private static final Jid ANA = Jid.of("5511987654321@s.whatsapp.net");

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    @Test
    void recordsUntilPressedAgainAndSendsTheRecording() throws Exception {
        Handset.launchPaired();
        Handset.key(Canvas.FIRE);
        Handset.awaitScreen(ConversationCanvas.class);
        Handset.await("the messages", () -> ChatStore.getInstance().getMessages(ANA).size() == 15);

        Handset.command("Audio PTT");
        Handset.pause(400);
        Handset.command("Audio PTT");
        Handset.await("the voice bubble", () -> "🎧 Mensagem de Voz".equals(
                ((ChatMessage) ChatStore.getInstance().getMessages(ANA).lastElement()).getText()));

        String path = "/api/device/" + AccountStore.getInstance().getDeviceId() + "/messages?jid=" + ANA.getRawString() + "&limit=1";
        Pattern sent = Pattern.compile("Mensagem de voz \\(audio/amr, (\\d+) bytes\\)");
        Handset.await("the recording on the bridge", () -> sent.matcher(last(path)).matches());
        Matcher m = sent.matcher(last(path));
        assertTrue(m.matches());
        int bytes = Integer.parseInt(m.group(1));
        // An AMR file: the 6-byte header, then a 32-byte frame for each 20 ms recorded; the
        // microphone opens on its own thread, so a little of the 400 ms pressed goes unrecorded.
        assertEquals(0, (bytes - 6) % 32);
        assertTrue(bytes >= 6 + 32 * 10, bytes + " bytes");

        // Pressed twice at once: the stop waits for the microphone to open, then closes it.
        int mark = Handset.console().length();
        Handset.command("Audio PTT");
        Handset.command("Audio PTT");
        Handset.await("the microphone off", () -> Handset.console().indexOf("[microphone] off", mark) > 0);
    }

    private static String last(String path) throws Exception {
        JsonObject m = Handset.call("GET", path, null).getAsJsonArray("messages").get(0).getAsJsonObject();
        return m.get("fromMe").getAsBoolean() ? m.get("text").getAsString() : "";
    }
}
