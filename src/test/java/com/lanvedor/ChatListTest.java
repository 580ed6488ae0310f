/*
 * Tests the chat list on a paired handset: the order and unread counts held in ChatStore, moving
 * the selection and opening a chat, reloading, and creating a new chat. Test 2 starts from the
 * list that test 1 returns to.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.ConversationCanvas;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 4: the chat list. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatListTest {

    @BeforeAll
    static void start() throws Exception {
        Handset.launchPaired();
    }

    @AfterAll
    static void stop() {
        Handset.stopStandIns();
    }

    private static List<String> chats() {
        List<String> rows = new ArrayList<>();
        for (Object o : ChatStore.getInstance().getContacts()) {
            Contact c = (Contact) o;
            rows.add(c.getName() + " (" + c.getUnreadCount() + ")");
        }
        return rows;
    }

    @Test
    @Order(1)
    void showsTheChatsLatestFirstAndOpensThePickedOne() {
        // Rows run latest chat first, each with its unread count.
        assertEquals(List.of("Ana Souza (3)", "Família (5)", "João Pereira (2)"), chats());

        // DOWN, DOWN, UP leaves the second row selected, the group chat checked below.
        Handset.key(Canvas.DOWN);
        Handset.key(Canvas.DOWN);
        Handset.key(Canvas.UP);
        Handset.key(Canvas.FIRE);
        Handset.awaitScreen(ConversationCanvas.class);
        assertEquals(true, ChatStore.getInstance().isConversationActive(Jid.of("120363025000000001@g.us")));

        Handset.command("Voltar");
        Handset.awaitScreen(ChatListCanvas.class);
        // split with -1 keeps trailing empty pieces, so the count is the number of earlier 200
        // replies to the chats request plus one.
        int loads = Handset.console().split("/chats\\?limit=50 -> 200", -1).length;
        Handset.command("Atualizar");
        // Only a higher count shows that Atualizar fetched the list again.
        Handset.await("the list to reload", () -> Handset.console().split("/chats\\?limit=50 -> 200", -1).length > loads);
    }

    @Test
    @Order(2)
    void newChatCancelsOnAnEmptyNumberAndNamesItByTheNumberOtherwise() {
        Handset.command("Novo Chat");
        Handset.awaitScreen(Form.class);
        // With the number left empty, Criar Chat goes back to the list and adds nothing, so three
        // chats remain.
        Handset.command("Criar Chat");
        Handset.awaitScreen(ChatListCanvas.class);
        assertEquals(3, ChatStore.getInstance().getContacts().size());

        Handset.command("Novo Chat");
        Form form = Handset.awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("5511912345678");
        Handset.command("Criar Chat");
        Handset.awaitScreen(ConversationCanvas.class);
        // A new chat is named by its number in formatted form.
        assertEquals("+55 11 91234-5678", ChatStore.getInstance().getContact(Jid.of("5511912345678@s.whatsapp.net")).getName());
    }
}
