/*
 * A form for registering a phone number by SMS. The user enters the country code and number,
 * requests a code, then types the received code to verify it. Both requests go to
 * RegistrationClient with this screen as the callback, and the results arrive through onSuccess
 * and onError, which update the status line. The country code and phone fields start from the
 * values saved in the account store.
 */
package com.lanvedor.ui;

import com.lanvedor.net.RegistrationClient;
import com.lanvedor.storage.AccountStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class RegistrationScreen extends Form implements CommandListener, RegistrationClient.Callback {
    private ScreenController controller;
    private TextField ccField;
    private TextField phoneField;
    private TextField codeField;
    private StringItem statusItem;

    private Command requestCodeCmd;
    private Command verifyCodeCmd;
    private Command skipCmd;
    private Command exitCmd;

    public RegistrationScreen(ScreenController controller) {
        super("Registro WhatsApp");
        this.controller = controller;

        AccountStore store = AccountStore.getInstance();

        append("Bem-vindo ao WhatsApp para BlackBerry J2ME!\nInsira seu número com DDI e DDD:\n");

        ccField = new TextField("DDI (País):", store.getCountryCode(), 5, TextField.NUMERIC);
        phoneField = new TextField("Telefone (com DDD):", store.getPhoneNumber(), 15, TextField.PHONENUMBER);
        codeField = new TextField("Código SMS (6 dígitos):", "", 6, TextField.NUMERIC);
        statusItem = new StringItem("Status:", "Pronto para registrar");

        append(ccField);
        append(phoneField);
        append(codeField);
        append(statusItem);

        requestCodeCmd = new Command("Pedir Código", Command.OK, 1);
        verifyCodeCmd = new Command("Verificar", Command.ITEM, 2);
        skipCmd = new Command("Pular Registro", Command.SCREEN, 3);
        exitCmd = new Command("Sair", Command.EXIT, 4);

        addCommand(requestCodeCmd);
        addCommand(verifyCodeCmd);
        addCommand(skipCmd);
        addCommand(exitCmd);
        setCommandListener(this);
    }

    /**
     * Each request command trims the fields and checks only one of them: the phone number for a
     * code request, the code for verification. An empty country code is passed on unchanged.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == requestCodeCmd) {
            String cc = ccField.getString().trim();
            String phone = phoneField.getString().trim();
            if (phone.length() == 0) {
                statusItem.setText("Por favor digite o telefone.");
                return;
            }
            statusItem.setText("Solicitando código SMS...");
            RegistrationClient.requestCode(cc, phone, "sms", this);
        } else if (c == verifyCodeCmd) {
            String cc = ccField.getString().trim();
            String phone = phoneField.getString().trim();
            String code = codeField.getString().trim();
            if (code.length() == 0) {
                statusItem.setText("Digite o código recebido.");
                return;
            }
            statusItem.setText("Verificando código...");
            RegistrationClient.verifyCode(cc, phone, code, this);
        } else if (c == skipCmd) {
            // Marks the account registered without any verification and saves it before leaving.
            AccountStore.getInstance().setRegistered(true);
            AccountStore.getInstance().save();
            controller.showChatList();
        } else if (c == exitCmd) {
            controller.exitApp();
        }
    }

    /**
     * Always shows the message. Only a non-null token moves on to the chat list; a success with a
     * null token keeps the form open.
     */
    public void onSuccess(String token, String message) {
        statusItem.setText("Sucesso: " + message);
        if (token != null) {
            controller.showChatList();
        }
    }

    public void onError(String errorMsg) {
        statusItem.setText("Erro: " + errorMsg);
    }
}
