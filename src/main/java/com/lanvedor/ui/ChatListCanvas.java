/*
 * Draws the chat list on a Canvas: a themed header, then one 52-pixel row per contact from
 * ChatStore with an avatar initial, name, last-message snippet, unread badge and a scrollbar. The
 * contacts are read from the store on every paint. selectedIndex and topIndex are kept here and
 * re-clamped on each paint, so they stay valid when the store shrinks. Chats are fetched through
 * the bridge client on a background thread, both at construction and on Refresh, and the isLoading
 * flag picks which empty-list message appears. Arrow keys move the selection, and fire or the open
 * command clears the chat's unread count and hands it to the controller.
 */
package com.lanvedor.ui;

import com.lanvedor.model.Contact;
import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class ChatListCanvas extends Canvas implements CommandListener {

    private ScreenController controller;
    /**
     * Index into the store's contact Vector of the highlighted row; topIndex is the first row
     * drawn.
     */
    private int selectedIndex = 0;
    private int topIndex = 0;
    private int rowHeight = 52;
    private int headerHeight;

    private Command openChatCmd;
    private Command startCallCmd;
    private Command refreshCmd;
    private Command newChatCmd;
    private Command settingsCmd;
    private Command exitCmd;

    private boolean isLoading = false;

    public ChatListCanvas(ScreenController controller) {
        this.controller = controller;
        this.headerHeight = Theme.getHeaderHeight(true);

        openChatCmd = new Command("Abrir Chat", Command.ITEM, 1);
        startCallCmd = new Command("Fazer Chamada", Command.ITEM, 2);
        refreshCmd = new Command("Atualizar", Command.SCREEN, 2);
        newChatCmd = new Command("Novo Chat", Command.SCREEN, 3);
        settingsCmd = new Command("Configurações", Command.SCREEN, 4);
        exitCmd = new Command("Sair", Command.EXIT, 5);

        addCommand(openChatCmd);
        addCommand(startCallCmd);
        addCommand(refreshCmd);
        addCommand(newChatCmd);
        addCommand(settingsCmd);
        addCommand(exitCmd);
        setCommandListener(this);

        loadChatsFromServer();
    }

    public void refresh() {
        repaint();
    }

    public void loadChatsFromServer() {
        // Returns at once while a fetch is running, so a Refresh during a fetch does not start a
        // second thread.
        if (isLoading) return;
        isLoading = true;

        new Thread(new Runnable() {
            public void run() {
                try {
                    BaileysBridgeClient.getInstance().fetchChats();
                } catch (Exception e) {
                } finally {
                    // Cleared in finally, so a failed fetch, whose exception is dropped, still
                    // lets later refreshes run; the repaint then shows either the contacts or the
                    // empty-list message.
                    isLoading = false;
                    repaint();
                }
            }
        }).start();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // --- Draw Header ---
        Theme.drawWhatsAppHeader(g, w, headerHeight, "WhatsApp", "CHATS");

        // --- Draw Chat List Area ---
        g.setColor(Theme.COLOR_LIST_BG);
        g.fillRect(0, headerHeight, w, h - headerHeight);

        Vector contacts = ChatStore.getInstance().getContacts();
        // With no contacts the area shows a two-line message, the loading one while a fetch runs,
        // and returns before any row or scrollbar work.
        if (contacts.isEmpty()) {
            g.setColor(Theme.COLOR_TEXT_MUTED);
            g.setFont(Theme.FONT_CHAT_MSG);
            if (isLoading) {
                g.drawString("Carregando conversas do celular...", w / 2, h / 2 - 12, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Aguarde um instante...", w / 2, h / 2 + 10, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString("Aguardando conversas do WhatsApp...", w / 2, h / 2 - 12, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Pressione 'Atualizar' ou 'Novo Chat'", w / 2, h / 2 + 10, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }

        // Clamps selectedIndex into 0..size-1, since the store may have shrunk since the last key
        // press.
        if (selectedIndex >= contacts.size()) selectedIndex = contacts.size() - 1;
        if (selectedIndex < 0) selectedIndex = 0;

        // Counts the whole rows that fit below the header, with a minimum of one: with 320 pixels
        // of screen and a 50-pixel header, 270 / 52 gives 5.
        int visibleRows = (h - headerHeight) / rowHeight;
        if (visibleRows <= 0) visibleRows = 1;

        // Scrolls only as far as needed to keep the selection visible: with 5 visible rows,
        // topIndex 0 and selectedIndex 7, topIndex becomes 3, so rows 3 to 7 are drawn.
        if (selectedIndex >= topIndex + visibleRows) {
            topIndex = selectedIndex - visibleRows + 1;
        }
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        }

        int y = headerHeight;
        // Stops once y reaches the screen bottom, so a partly visible last row is still drawn and
        // clipped.
        for (int i = topIndex; i < contacts.size() && y < h; i++) {
            Contact contact = (Contact) contacts.elementAt(i);

            boolean isSelected = (i == selectedIndex);
            if (isSelected) {
                g.setColor(Theme.COLOR_SELECTION);
                g.fillRect(0, y, w, rowHeight);
            }

            // 1. Draw Avatar
            int avatarX = 12;
            int avatarY = y + 7;
            int avatarSize = 38;
            g.setColor(Theme.COLOR_PRIMARY_TEAL);
            g.fillArc(avatarX, avatarY, avatarSize, avatarSize, 0, 360);
            g.setColor(Theme.COLOR_WHITE);

            String displayName = contact.getName();
            // If the name is empty or contains dot placeholder characters, fall back to the raw phone string from Jid
            if (displayName == null || displayName.trim().length() == 0 || displayName.indexOf('\u2219') >= 0 || displayName.indexOf('\u00B7') >= 0) {
                displayName = contact.getJid().getUser();
            }
            // Every name goes through formatPhoneNumber before its initial and width are taken,
            // whether it is a stored name or the JID fallback.
            displayName = StringUtil.formatPhoneNumber(displayName);

            // The avatar letter is the upper-cased first character, or "?" when the formatted name
            // is empty.
            String initial = displayName.length() > 0 ? displayName.substring(0, 1).toUpperCase() : "?";
            g.setFont(Theme.FONT_CHAT_TITLE);
            g.drawString(initial, avatarX + avatarSize / 2, avatarY + 10, Graphics.HCENTER | Graphics.TOP);

            // 2. Draw Name
            int textX = avatarX + avatarSize + 12;
            // textX is 62 (12 + 38 + 12), so on a 240-pixel screen the name gets 133 pixels, with
            // 45 kept free on the right.
            int textW = w - textX - 45;
            g.setFont(Theme.FONT_CHAT_TITLE);
            g.setColor(Theme.COLOR_TEXT_MAIN);
            
            // Truncate name if too long
            if (Theme.FONT_CHAT_TITLE.stringWidth(displayName) > textW) {
                while (displayName.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(displayName + "...") > textW) {
                    displayName = displayName.substring(0, displayName.length() - 1);
                }
                displayName += "...";
            }
            g.drawString(displayName, textX, y + 8, Graphics.LEFT | Graphics.TOP);

            int unreadCount = contact.getUnreadCount();
            
            // 3. Draw Last Message Snippet
            g.setFont(Theme.FONT_CHAT_MSG);
            g.setColor(Theme.COLOR_TEXT_MUTED);
            String msg = contact.getStatusText();
            if (msg == null || msg.length() == 0) {
                msg = contact.getJid().getUser();
            }
            
            // The snippet reserves 45 pixels on the right only when a badge will be drawn, and 15
            // otherwise.
            int maxMsgW = w - textX - (unreadCount > 0 ? 45 : 15);
            if (Theme.FONT_CHAT_MSG.stringWidth(msg) > maxMsgW) {
                while (msg.length() > 3 && Theme.FONT_CHAT_MSG.stringWidth(msg + "...") > maxMsgW) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                msg += "...";
            }
            g.drawString(msg, textX, y + 28, Graphics.LEFT | Graphics.TOP);
            
            // 4. Draw Unread Count Badge
            if (unreadCount > 0) {
                // Counts above 99 display as 99. A single digit gets an 18-pixel circle; two
                // digits get a pill that is at least 18 pixels wide and 8 pixels wider than the
                // text.
                int countInt = unreadCount > 99 ? 99 : unreadCount;
                String unreadStr = String.valueOf(countInt);
                int badgeSize = 18;
                int txtW = Theme.FONT_BADGE.stringWidth(unreadStr);
                int badgeW = countInt < 10 ? badgeSize : Math.max(badgeSize, txtW + 8);
                int badgeX = w - badgeW - 12;
                int badgeY = y + (rowHeight - badgeSize) / 2;
                
                g.setColor(Theme.COLOR_BADGE_BG);
                if (countInt < 10) {
                    g.fillArc(badgeX, badgeY, badgeSize, badgeSize, 0, 360);
                } else {
                    // The pill is built from a left half-circle, a right half-circle and a middle
                    // rectangle, then filled again by a rounded rectangle of the same bounds.
                    g.fillArc(badgeX, badgeY, badgeSize, badgeSize, 90, 180);
                    g.fillArc(badgeX + badgeW - badgeSize, badgeY, badgeSize, badgeSize, 270, 180);
                    g.fillRect(badgeX + badgeSize / 2, badgeY, badgeW - badgeSize, badgeSize);
                    g.fillRoundRect(badgeX, badgeY, badgeW, badgeSize, badgeSize, badgeSize);
                }
                
                g.setColor(Theme.COLOR_BADGE_TEXT);
                g.setFont(Theme.FONT_BADGE);
                // Centres the text vertically inside the 18-pixel badge using the font height.
                int textYPos = badgeY + (badgeSize - Theme.FONT_BADGE.getHeight()) / 2;
                g.drawString(unreadStr, badgeX + badgeW / 2, textYPos, Graphics.HCENTER | Graphics.TOP);
            }
            
            // 5. Draw Separator
            g.setColor(Theme.COLOR_DIVIDER);
            g.drawLine(textX, y + rowHeight - 1, w, y + rowHeight - 1);

            y += rowHeight;
        }

        // A scrollbar appears only when not every contact fits, which also keeps the divisor below
        // at least 1.
        if (contacts.size() > visibleRows) {
            int areaHeight = h - headerHeight;
            // The bar's height follows the visible fraction, with a minimum of 16 pixels, and its
            // top moves with topIndex: with a 270-pixel area and 5 of 20 contacts visible, the bar
            // is 67 pixels high and at topIndex 15 sits 203 below the header, touching the bottom.
            int barHeight = Math.max(16, areaHeight * visibleRows / contacts.size());
            int barY = headerHeight + (areaHeight - barHeight) * topIndex / (contacts.size() - visibleRows);
            g.setColor(0xCCCCCC);
            g.fillRect(w - 4, barY, 3, barHeight);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        Vector contacts = ChatStore.getInstance().getContacts();

        if (action == Canvas.UP) {
            if (selectedIndex > 0) {
                selectedIndex--;
                repaint();
            }
        } else if (action == Canvas.DOWN) {
            // The store is read afresh here, so DOWN stops at its current last entry.
            if (selectedIndex < contacts.size() - 1) {
                selectedIndex++;
                repaint();
            }
        } else if (action == Canvas.FIRE || keyCode == -5 || keyCode == 10) {
            openSelectedChat();
        }
    }

    private long lastOpenChatTime = 0;

    private void openSelectedChat() {
        long now = System.currentTimeMillis();
        // A call within 600 ms of the last accepted one does nothing, and only accepted calls
        // update lastOpenChatTime.
        if (now - lastOpenChatTime < 600) {
            return; // Ignore double-trigger within 600ms
        }
        lastOpenChatTime = now;

        Vector contacts = ChatStore.getInstance().getContacts();
        if (selectedIndex >= 0 && selectedIndex < contacts.size()) {
            Contact c = (Contact) contacts.elementAt(selectedIndex);
            // Clears the count on both the Contact object and the store before the conversation
            // opens.
            c.setUnreadCount(0); // zera as não lidas ao abrir conversa
            ChatStore.getInstance().clearUnread(c.getJid());
            controller.showConversation(c);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == openChatCmd) {
            openSelectedChat();
        } else if (c == startCallCmd) {
            Vector contacts = ChatStore.getInstance().getContacts();
            if (selectedIndex >= 0 && selectedIndex < contacts.size()) {
                // true makes CallScreen place the outgoing call as soon as it is built.
                controller.showCallScreen(((Contact) contacts.elementAt(selectedIndex)).getJid(), true);
            }
        } else if (c == settingsCmd) {
            controller.showSettings();
        } else if (c == refreshCmd) {
            loadChatsFromServer();
        } else if (c == newChatCmd) {
            showNewChatDialog();
        } else if (c == exitCmd) {
            controller.exitApp();
        }
    }

    private void showNewChatDialog() {
        Form form = new Form("Novo Chat WhatsApp");
        final TextField phoneField = new TextField("Numero com DDD (ex: 5511999998888):", "", 25, TextField.PHONENUMBER);
        final TextField nameField = new TextField("Nome do Contato:", "", 30, TextField.ANY);
        form.append(phoneField);
        form.append(nameField);

        Command ok = new Command("Criar Chat", Command.OK, 1);
        Command cancel = new Command("Cancelar", Command.CANCEL, 2);
        form.addCommand(ok);
        form.addCommand(cancel);

        form.setCommandListener(new CommandListener() {
            public void commandAction(Command cmd, Displayable disp) {
                // Only OK with a non-empty trimmed number creates a contact; Cancel or an empty
                // number returns to the chat list.
                if (cmd.getCommandType() == Command.OK) {
                    String phone = phoneField.getString().trim();
                    String name = nameField.getString().trim();
                    if (phone.length() > 0) {
                        if (name.length() == 0) {
                            name = phone;
                        }
                        // The JID is the number with "@s.whatsapp.net" appended. The status text
                        // is empty, so paint shows the JID user as this chat's snippet.
                        Contact newContact = new Contact(
                                Jid.of(phone + "@s.whatsapp.net"),
                                name,
                                ""
                        );
                        ChatStore.getInstance().addContact(newContact);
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
