/*
 * Shows one voice call's contact, status and running duration, and turns user commands and
 * call-state callbacks into calls on the VoiceCallManager singleton. The constructor registers
 * this screen as the manager's listener before it places an outgoing call, so the first state
 * change already reaches onCallStateChanged. Incoming calls get an accept command, and outgoing
 * ones start dialling at once. A Timer refreshes the duration once a second; it is created on
 * entering the active state and cancelled on end or idle.
 */
package com.lanvedor.ui;

import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.voice.VoiceCallManager;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class CallScreen extends Form implements CommandListener, VoiceCallManager.CallListener {

    private ScreenController controller;
    private Jid peerJid;
    private boolean isOutgoing;
    private StringItem contactNameItem;
    private StringItem statusItem;
    private StringItem durationItem;

    private Command acceptCmd;
    private Command endCallCmd;
    private Command backCmd;

    private long callStartTime = 0;
    private Timer durationTimer;

    public CallScreen(ScreenController controller, Jid peerJid, boolean isOutgoing) {
        super("Chamada de Voz");
        this.controller = controller;
        this.peerJid = peerJid;
        this.isOutgoing = isOutgoing;

        Contact contact = ChatStore.getInstance().getContact(peerJid);
        // Falls back to the user part of the JID when the store has no contact for it.
        String name = contact != null ? contact.getName() : peerJid.getUser();

        contactNameItem = new StringItem("Contato: ", name);
        statusItem = new StringItem("Status: ", isOutgoing ? "Chamando..." : "Chamada recebida...");
        durationItem = new StringItem("Duração: ", "--:--");

        append(contactNameItem);
        append(statusItem);
        append(durationItem);

        acceptCmd = new Command("Atender", Command.OK, 1);
        endCallCmd = new Command("Encerrar", Command.CANCEL, 2);
        backCmd = new Command("Voltar", Command.BACK, 3);

        // Only incoming calls can be accepted, so the accept command is added just for them.
        if (!isOutgoing) {
            addCommand(acceptCmd);
        }
        addCommand(endCallCmd);
        addCommand(backCmd);

        setCommandListener(this);

        // Registra-se como o CallListener do VoiceCallManager
        VoiceCallManager.getInstance().setCallListener(this);

        if (isOutgoing) {
            VoiceCallManager.getInstance().startCall(peerJid);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == acceptCmd) {
            // Removing the command first keeps a second press from calling acceptCall again.
            removeCommand(acceptCmd); // remove atender
            VoiceCallManager.getInstance().acceptCall();
        } else if (c == endCallCmd) {
            VoiceCallManager.getInstance().endCall("Encerrado pelo usuário");
            // Ends the call before leaving the screen; Back, below, leaves without ending the
            // call.
            controller.showChatList();
        } else if (c == backCmd) {
            controller.showChatList();
        }
    }

    public void onCallStateChanged(int state, Jid peerJid, String reason) {
        if (state == VoiceCallManager.STATE_CALLING) {
            statusItem.setText("Chamando...");
        } else if (state == VoiceCallManager.STATE_RINGING) {
            statusItem.setText("Tocando...");
        } else if (state == VoiceCallManager.STATE_ACTIVE) {
            statusItem.setText("Conectado (Audio ativo)");
            // Duration counts from entering STATE_ACTIVE, not from dialling. callStartTime stays 0
            // until then.
            callStartTime = System.currentTimeMillis();
            durationItem.setText("00:00");
            // The duration shows mm:ss since callStartTime, once a second, until the call ends.
            if (durationTimer == null) {
                durationTimer = new Timer();
                durationTimer.schedule(new TimerTask() {
                    public void run() {
                        // Whole seconds since the call became active, split into zero-padded
                        // minutes and seconds: 125 s gives "02" and "05", shown as "02:05".
                        long s = (System.currentTimeMillis() - callStartTime) / 1000;
                        durationItem.setText((s / 60 < 10 ? "0" : "") + s / 60 + ":"
                                + (s % 60 < 10 ? "0" : "") + s % 60);
                    }
                }, 1000, 1000);
            }
        } else if (state == VoiceCallManager.STATE_ENDED || state == VoiceCallManager.STATE_IDLE) {
            // Cancelling and clearing the timer lets a later active state create a new one, while
            // a second active state during a running timer only resets callStartTime.
            if (durationTimer != null) {
                durationTimer.cancel();
                durationTimer = null;
            }
            // A null reason shows the prefix alone. Other states leave the text unchanged.
            statusItem.setText("Chamada encerrada: " + (reason != null ? reason : ""));
        }
    }
}
