/*
 * Navigation contract that screens call to switch displays, open chats, calls or settings, show
 * any Displayable, or exit.
 */
package com.lanvedor.ui;

import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;

import javax.microedition.lcdui.Displayable;

public interface ScreenController {
    void showQRCodeScreen();
    void showRegistration();
    void showChatList();
    void showConversation(Contact contact);
    void showCallScreen(Jid jid, boolean isOutgoing);
    void showSettings();
    void setDisplayable(Displayable d);
    void exitApp();
}
