/*
 * A form for editing the display name and device id, with the server base URL shown as plain text.
 * Saving writes both trimmed values to the account store and returns to the chat list. The new-QR
 * command clears the registered flag, saves, and opens the QR screen. Back returns without saving
 * the edits.
 */
package com.lanvedor.ui;

import com.lanvedor.storage.AccountStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsScreen extends Form implements CommandListener {
    private ScreenController controller;
    private TextField nameField;
    private TextField deviceIdField;
    private StringItem serverInfoItem;

    private Command saveCmd;
    private Command rePairCmd;
    private Command backCmd;

    public SettingsScreen(ScreenController controller) {
        super("Configurações WhatsApp");
        this.controller = controller;
        AccountStore store = AccountStore.getInstance();

        // Both editable fields accept at most 30 characters.
        nameField = new TextField("Nome de exibição:", store.getPushName(), 30, TextField.ANY);
        deviceIdField = new TextField("ID do Aparelho:", store.getDeviceId(), 30, TextField.ANY);
        serverInfoItem = new StringItem("Servidor Baileys:", store.getBaseUrl());

        append(nameField);
        append(deviceIdField);
        append(serverInfoItem);

        saveCmd = new Command("Salvar", Command.OK, 1);
        rePairCmd = new Command("Novo QR Code", Command.ITEM, 2);
        backCmd = new Command("Voltar", Command.BACK, 3);

        addCommand(saveCmd);
        addCommand(rePairCmd);
        addCommand(backCmd);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCmd) {
            AccountStore store = AccountStore.getInstance();
            store.setPushName(nameField.getString().trim());
            // The device id forms part of the QR image URL, so a changed id affects the QR
            // screen's next fetch.
            store.setDeviceId(deviceIdField.getString().trim());
            store.save();
            controller.showChatList();
        } else if (c == rePairCmd) {
            AccountStore store = AccountStore.getInstance();
            // The cleared flag is saved before the switch, so it persists even if pairing never
            // completes.
            store.setRegistered(false);
            store.save();
            controller.showQRCodeScreen();
        } else if (c == backCmd) {
            controller.showChatList();
        }
    }
}
