/*
 * Shows one contact's messages as StringItems in a Form and sends new text messages or voice-note
 * notices. Opening the screen marks the contact as the store's active conversation and clears its
 * unread count. Sending stores the message in memory and on the SD card and redraws before a
 * background thread delivers it through the bridge client; when that fails, the thread falls back
 * to a protocol node on the socket connection. The voice-note command toggles recording on the
 * audio engine, which reports back through the RecordListener methods.
 */
package com.lanvedor.ui;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.protocol.KeyValue;
import com.lanvedor.protocol.ProtocolTreeNode;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.storage.SDCardMessageStore;
import com.lanvedor.voice.VoiceAudioEngine;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ConversationScreen extends Form implements CommandListener, VoiceAudioEngine.RecordListener {

    private ScreenController controller;
    private Contact contact;

    private TextField inputField;
    private StringItem statusItem;

    private Command sendCmd;
    private Command voiceNoteCmd;
    private Command callCmd;
    private Command backCmd;

    public ConversationScreen(ScreenController controller, Contact contact) {
        super(contact.getName());
        this.controller = controller;
        this.contact = contact;

        if (contact != null) {
            contact.setUnreadCount(0);
            ChatStore.getInstance().setActiveConversation(contact.getJid());
            ChatStore.getInstance().clearUnread(contact.getJid());
        }

        sendCmd = new Command("Enviar", Command.OK, 1);
        voiceNoteCmd = new Command("Gravar Audio", Command.ITEM, 2);
        callCmd = new Command("Ligar (Voz)", Command.SCREEN, 3);
        backCmd = new Command("Voltar", Command.BACK, 4);

        addCommand(sendCmd);
        addCommand(voiceNoteCmd);
        addCommand(callCmd);
        addCommand(backCmd);

        setCommandListener(this);

        // Status para gravação/envio
        statusItem = new StringItem(null, "");
        append(statusItem);

        // Campo de texto para digitar
        inputField = new TextField("Mensagem:", "", 256, TextField.ANY);
        append(inputField);

        renderMessages();
    }

    public void renderMessages() {
        // Remove todos os itens da lista exceto o statusItem (índice 0) e o inputField (índice 1)
        while (size() > 2) {
            delete(2);
        }

        Vector messages = ChatStore.getInstance().getMessages(contact.getJid());
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage msg = (ChatMessage) messages.elementAt(i);
            String prefix = msg.isFromMe() ? "Eu: " : contact.getName() + ": ";
            StringItem item = new StringItem(prefix, msg.getText());
            append(item);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == sendCmd) {
            String text = inputField.getString().trim();
            // Blank or whitespace-only input is ignored and stays in the field; only sent text
            // clears it.
            if (text.length() > 0) {
                sendMessage(text);
                inputField.setString("");
            }
        } else if (c == voiceNoteCmd) {
            toggleVoiceRecording();
        } else if (c == callCmd) {
            controller.showCallScreen(contact.getJid(), true);
        } else if (c == backCmd) {
            controller.showChatList();
        }
    }

    private void sendMessage(final String text) {
        // The id comes from the clock and is reused as the id attribute of the fallback node.
        final String msgId = "msg_" + System.currentTimeMillis();
        // 1. Salva na memória
        ChatMessage sentMsg = new ChatMessage(msgId, contact.getJid(), text, System.currentTimeMillis(), true);
        ChatStore.getInstance().addMessage(sentMsg);

        // 2. Grava na persistência do cartão SD
        SDCardMessageStore.getInstance().appendMessage(sentMsg);

        // 3. Atualiza tela
        renderMessages();

        // 4. Envia pelo BaileysBridgeClient em segundo plano
        new Thread(new Runnable() {
            public void run() {
                // A false result from the bridge triggers the fallback, a message node with to,
                // type and id attributes and a body child holding the text.
                boolean success = BaileysBridgeClient.getInstance().sendMessage(contact.getJid().getRawString(), text);
                if (!success) {
                    // Alternativa pelo SocketConnectionManager
                    try {
                        KeyValue[] attrs = new KeyValue[]{
                            new KeyValue("to", contact.getJid().getRawString()),
                            new KeyValue("type", "chat"),
                            new KeyValue("id", msgId)
                        };
                        ProtocolTreeNode body = new ProtocolTreeNode("body", new KeyValue[0], text);
                        ProtocolTreeNode msgNode = new ProtocolTreeNode("message", attrs, body);
                        SocketConnectionManager.getInstance().sendNode(msgNode);
                    } catch (Exception e) {
                        // Only a failure of the fallback is reported; a successful bridge send
                        // leaves the status text as it was.
                        statusItem.setText("Erro ao enviar: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    private void toggleVoiceRecording() {
        VoiceAudioEngine engine = VoiceAudioEngine.getInstance();
        // The same command starts and stops recording, and the status text tells the user which of
        // the two is happening.
        if (!engine.isRecording()) {
            statusItem.setText("Gravando audio PTT... Selecione Gravar para finalizar.");
            engine.startRecording(this);
        } else {
            statusItem.setText("Enviando audio...");
            engine.stopRecording(this);
        }
    }

    public void onRecordFinished(byte[] audioData) {
        if (audioData != null && audioData.length > 0) {
            // Envia apenas um aviso em texto com o tamanho do audio
            String audioText = "\ud83c\udfa7 [Audio gravado: " + (audioData.length / 1024) + " KB]";
            // Goes through sendMessage, so the notice is stored, persisted and delivered like
            // typed text.
            sendMessage(audioText);
            statusItem.setText("Audio enviado!");
        } else {
            statusItem.setText("Nenhum audio gravado.");
        }
    }

    public void onRecordError(String error) {
        statusItem.setText("Erro audio: " + error);
    }
}
