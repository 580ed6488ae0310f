/*
 * Tests the ChatStore singleton directly. Each test uses a JID of its own, so state kept in the
 * singleton does not mix between tests in any order. msg builds messages, and ids reads a chat
 * back as its ids in stored order.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.ChatStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** ChatStore's merging, ordering and de-duplication, each case on a chat of its own. */
class ChatStoreTest {
    private final ChatStore store = ChatStore.getInstance();

    private static ChatMessage msg(String id, Jid jid, String text, long ts, boolean fromMe) {
        return new ChatMessage(id, jid, text, ts, fromMe);
    }

    private List<String> ids(Jid jid) {
        List<String> ids = new ArrayList<>();
        for (Object o : store.getMessages(jid)) ids.add(((ChatMessage) o).getId());
        return ids;
    }

    @Test
    void addMessageKeepsTimeOrderAndDropsRepeats() {
        Jid jid = Jid.of("5511900000001@s.whatsapp.net");
        assertTrue(store.addMessage(msg("a", jid, "um", 100000, false)));
        assertTrue(store.addMessage(msg("c", jid, "três", 300000, false)));
        // Added out of order, b is placed between a and c by its timestamp.
        assertTrue(store.addMessage(msg("b", jid, "dois", 200000, false)));
        assertEquals(List.of("a", "b", "c"), ids(jid));

        // The same id again, and the same text from the same side within a minute, add nothing.
        assertFalse(store.addMessage(msg("b", jid, "dois", 200000, false)));
        // Same text and side 30 s after c counts as an echo: nothing is added, but the stored
        // message takes the new id and time.
        assertFalse(store.addMessage(msg("srv-c", jid, "três", 330000, false)));
        ChatMessage echoed = (ChatMessage) store.getMessages(jid).lastElement();
        assertEquals("srv-c", echoed.getId());
        assertEquals(330000, echoed.getTimestamp());

        // A local message stamped before the last one still goes last.
        assertTrue(store.addMessage(msg("msg_1", jid, "quatro", 250000, true)));
        ChatMessage local = (ChatMessage) store.getMessages(jid).lastElement();
        assertEquals("msg_1", local.getId());
        assertEquals(331000, local.getTimestamp());
    }

    @Test
    void onlyIncomingMessagesOutsideTheOpenChatCountAsUnread() {
        Jid jid = Jid.of("5511900000002@s.whatsapp.net");
        store.addMessage(msg("i1", jid, "oi", 1000, false));
        store.addMessage(msg("o1", jid, "olá", 2000, true));
        Contact c = store.getContact(jid);
        // Only i1 counts; the own message o1 adds nothing.
        assertEquals(1, c.getUnreadCount());
        // The chat with the newest message heads the contact list.
        assertEquals(c, store.getContacts().firstElement());
        // The status text is the last message's text, own messages included.
        assertEquals("olá", c.getStatusText());

        // The ":7" device part still matches this chat, and opening the chat clears its unread
        // count.
        store.setActiveConversation(Jid.of("5511900000002:7@s.whatsapp.net"));
        assertEquals(0, c.getUnreadCount());
        store.addMessage(msg("i2", jid, "tudo bem?", 3000, false));
        assertEquals(0, c.getUnreadCount());
        // Cleared so that incoming messages in other tests count as unread.
        store.setActiveConversation(null);
    }

    @Test
    void olderPagesSkipWhatIsThereAndInsertByTime() {
        Jid jid = Jid.of("5511900000003@s.whatsapp.net");
        store.addMessage(msg("m20", jid, "vinte", 20000, false));
        store.addMessage(msg("m40", jid, "quarenta", 40000, false));
        Vector<ChatMessage> older = new Vector<>(List.of(msg("m10", jid, "dez", 10000, false),
                msg("m30", jid, "trinta", 30000, true), msg("x", jid, "vinte", 20000, false),
                msg("m20", jid, "vinte", 20000, false)));
        // m10 and m30 are new; x repeats m20's text, side and time, and m20 repeats an id, so 2 go
        // in.
        assertEquals(2, store.prependOlderMessages(jid, older));
        assertEquals(List.of("m10", "m20", "m30", "m40"), ids(jid));

        // A media message with no text, sent in the same second as a text, goes in like any
        // other, and the rest of its page too.
        older = new Vector<>(List.of(msg("m1", jid, "um", 1000, false), msg("img10", jid, null, 10000, false)));
        // img10 shares m10's time and side but has no text, so it is not taken for a repeat.
        assertEquals(2, store.prependOlderMessages(jid, older));
        assertEquals(List.of("m1", "img10", "m10", "m20", "m30", "m40"), ids(jid));
    }

    @Test
    void aNewPageKeepsTheQuotesTheStoreHad() {
        Jid jid = Jid.of("5511900000004@s.whatsapp.net");
        ChatMessage reply = msg("msg_5", jid, "Combinado", 50000, true);
        reply.setQuotedId("q1");
        reply.setQuotedText("Sexta às 12h?");
        reply.setQuotedSender("Ana");
        store.addMessage(reply);
        store.addMessage(msg("r2", jid, "Até lá", 60000, false));

        // The server's copy has another id and no quote; text, side and time match it.
        Vector<ChatMessage> page = new Vector<>(List.of(msg("srv5", jid, "Combinado", 52000, true), msg("r2", jid, "Até lá", 60000, false)));
        // srv5 matches msg_5 on text and side, with a time 2 s off, so it takes msg_5's place and
        // keeps its quote.
        store.setMessages(jid, page);
        ChatMessage kept = (ChatMessage) store.getMessages(jid).firstElement();
        assertEquals("srv5", kept.getId());
        assertEquals("Sexta às 12h?", kept.getQuotedText());
        assertEquals("Ana", kept.getQuotedSender());
        // r2 had no quote and gains none.
        assertFalse(((ChatMessage) store.getMessages(jid).lastElement()).hasQuote());
        // The status text follows the last message of the new page.
        assertEquals("Até lá", store.getContact(jid).getStatusText());
    }
}
