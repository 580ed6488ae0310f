/*
 * Shows the chat list as a plain List: each row is a contact's toString() in ChatStore order, and
 * commands act on the contact at the selected index. refresh() rebuilds every row from the store,
 * so list positions match Vector positions until the store changes again without a refresh. The
 * new-chat dialog adds a contact to the store, rebuilds the list and opens the conversation, while
 * Cancel or an empty number returns to the chat list.
 */
package com.lanvedor.ui;

import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.ChatStore;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ChatListScreen extends List implements CommandListener {

    private ScreenController controller;

    private Command openChatCmd;
    private Command startCallCmd;
    private Command newChatCmd;
    private Command settingsCmd;
    private Command exitCmd;

    public ChatListScreen(ScreenController controller) {
        super("WhatsApp", List.IMPLICIT);
        this.controller = controller;

        openChatCmd = new Command("Abrir Chat", Command.ITEM, 1);
        startCallCmd = new Command("Fazer Chamada", Command.ITEM, 2);
        newChatCmd = new Command("Novo Chat", Command.SCREEN, 3);
        settingsCmd = new Command("Configurações", Command.SCREEN, 4);
        exitCmd = new Command("Sair", Command.EXIT, 5);

        addCommand(openChatCmd);
        addCommand(startCallCmd);
        addCommand(newChatCmd);
        addCommand(settingsCmd);
        addCommand(exitCmd);

        // As the select command, openChatCmd is what reaches commandAction when a row is chosen;
        // the SELECT_COMMAND check there covers the implicit default as well.
        setSelectCommand(openChatCmd);
        setCommandListener(this);

        refresh();
    }

    public void refresh() {
        // Rebuilt from scratch on each call, so row i shows contact i of the store as it was at
        // that moment.
        deleteAll();
        Vector contacts = ChatStore.getInstance().getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            append(c.toString(), null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == openChatCmd || c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            // getSelectedIndex is -1 on an empty list, and the size check guards against a store
            // that has changed since the last refresh.
            if (index >= 0) {
                Vector contacts = ChatStore.getInstance().getContacts();
                if (index < contacts.size()) {
                    Contact contact = (Contact) contacts.elementAt(index);
                    contact.setUnreadCount(0); // zera as não lidas
                    controller.showConversation(contact);
                }
            }
        } else if (c == startCallCmd) {
            int index = getSelectedIndex();
            if (index >= 0) {
                Vector contacts = ChatStore.getInstance().getContacts();
                if (index < contacts.size()) {
                    Contact contact = (Contact) contacts.elementAt(index);
                    // Opens the call screen in outgoing mode for the selected contact.
                    controller.showCallScreen(contact.getJid(), true);
                }
            }
        } else if (c == newChatCmd) {
            showNewChatDialog();
        } else if (c == settingsCmd) {
            controller.showSettings();
        } else if (c == exitCmd) {
            controller.exitApp();
        }
    }

    private void showNewChatDialog() {
        Form form = new Form("Novo Chat");
        final TextField phoneField = new TextField("Número (com DDD):", "", 20, TextField.PHONENUMBER);
        final TextField nameField = new TextField("Nome:", "", 30, TextField.ANY);
        form.append(phoneField);
        form.append(nameField);

        Command ok = new Command("OK", Command.OK, 1);
        Command cancel = new Command("Cancelar", Command.CANCEL, 2);
        form.addCommand(ok);
        form.addCommand(cancel);

        form.setCommandListener(new CommandListener() {
            public void commandAction(Command cmd, Displayable disp) {
                if (cmd.getCommandType() == Command.OK) {
                    String phone = phoneField.getString().trim();
                    String name = nameField.getString().trim();
                    // Only OK with a non-empty trimmed number creates a contact; otherwise the
                    // chat list is shown again.
                    if (phone.length() > 0) {
                        if (name.length() == 0) {
                            name = phone;
                        }
                        // The JID is the trimmed number with "@s.whatsapp.net" appended, the name
                        // falls back to the number, and the status text starts as "Status".
                        Contact newContact = new Contact(
                                Jid.of(phone + "@s.whatsapp.net"),
                                name,
                                "Status"
                        );
                        ChatStore.getInstance().addContact(newContact);
                        // Rebuilds the rows so the new contact is listed when the user comes back
                        // from the conversation.
                        refresh();
                        controller.showConversation(newContact);
                        return;
                    }
                }
                controller.showChatList();
            }
        });

        controller.setDisplayable(form);
    }
}
