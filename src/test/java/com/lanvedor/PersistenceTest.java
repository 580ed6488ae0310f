package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.storage.SDCardMessageStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.ConversationCanvas;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the account and a chat's messages survive a restart, and show while the bridge is down. */
class PersistenceTest {
    private static final Jid ANA = Jid.of("5511987654321@s.whatsapp.net");

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    /** The first run, in its own JVM: pair, open Ana's chat, wait for it to be stored, Sair. */
    public static void main(String[] args) throws Exception {
        // With --rms file the record stores go to files, so the second launch can read what this
        // run wrote.
        Handset.launch("--rms", "file", "--quit");
        Handset.awaitScreen(ChatListCanvas.class);
        Handset.await("the seed's chats", () -> ChatStore.getInstance().getContacts().size() == 3);
        Handset.key(Canvas.FIRE);
        Handset.awaitScreen(ConversationCanvas.class);
        Handset.await("Ana's messages in RMS", () -> {
            // Ana's record store is named after her number; opening it with false throws until it
            // exists, which await counts as not yet.
            RecordStore rs = RecordStore.openRecordStore("wa_c_5511987654321", false);
            try {
                return rs.getNumRecords() == 15;
            } finally {
                rs.closeRecordStore();
            }
        });
        Handset.command("Voltar");
        Handset.awaitScreen(ChatListCanvas.class);
        // Sair ends the MIDlet; the parent test waits for this JVM to exit with status 0.
        Handset.command("Sair");
    }

    @Test
    void accountAndMessagesSurviveARestart(@TempDir Path home) throws Exception {
        Handset.startStandIns(0);
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-Dbridge.url=" + System.getProperty("bridge.url"), "-Dbridge.host=127.0.0.1",
                "-Dbridge.port=" + System.getProperty("bridge.port"),
                "-cp", System.getProperty("java.class.path"), PersistenceTest.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("first-run.log").toFile()).start();
        assertTrue(first.waitFor(60, TimeUnit.SECONDS), "the first run ends");
        assertEquals(0, first.exitValue());
        Handset.stopStandIns();

        // The relaunch must read the RMS files the first run left in home.
        System.setProperty("user.home", home.toString());
        Handset.launch("--rms", "file");
        Handset.awaitScreen(ChatListCanvas.class);
        assertTrue(AccountStore.getInstance().isRegistered());
        Handset.command("Novo Chat");
        ((TextField) Handset.awaitScreen(Form.class).get(0)).setString("5511987654321");
        Handset.command("Criar Chat");
        Handset.awaitScreen(ConversationCanvas.class);
        // With no bridge up, these 15 messages can only have come from storage.
        assertEquals(15, ChatStore.getInstance().getMessages(ANA).size());
        assertEquals("Foi em Paraty, no feriado", ((ChatMessage) ChatStore.getInstance().getMessages(ANA).lastElement()).getText());

        // The chat saved again while messages are appended to it: each message is stored once.
        Vector<Object> page = new Vector<Object>(ChatStore.getInstance().getMessages(ANA));
        page.addElement(new ChatMessage("novo", ANA, "Novo", System.currentTimeMillis(), true));
        SDCardMessageStore sd = SDCardMessageStore.getInstance();
        for (int i = 0; i < 40; i++) {
            // The whole page is saved halfway through the 40 appends, so the save overlaps the
            // queued appends.
            if (i == 20) sd.saveMessages(ANA, page);
            sd.appendMessage(new ChatMessage("extra" + i, ANA, "Extra", i, false));
        }
        Handset.await("the chat saved again", () -> {
            List<String> stored = new ArrayList<>();
            for (Object m : sd.loadMessages(ANA)) stored.add(((ChatMessage) m).getId());
            // Every ID of the saved page, Ana's 15 plus novo, must appear exactly once in what is
            // loaded back.
            return page.stream().allMatch(m -> Collections.frequency(stored, ((ChatMessage) m).getId()) == 1);
        });
        // The appends still queued end before the test's folder goes.
        Class<?> append = Class.forName(SDCardMessageStore.class.getName() + "$1");
        Handset.await("the appends", () -> !Handset.running(append, "run"));
    }
}
