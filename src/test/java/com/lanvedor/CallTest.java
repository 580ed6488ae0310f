/*
 * Plays a second account over a raw socket against the running handset and drives the handset's
 * commands to test voice calls. start registers that account, connects to the port Handset.calls
 * reports and authenticates. Stanzas go out as one newline-ended line each, and received reads
 * lines until it finds the wanted child tag. Tests run in Order and share the socket, the reader
 * and the VoiceCallManager singleton, so each test ends with the call idle for the next one.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.ui.CallScreen;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.voice.VoiceCallManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 9: voice calls with João, whose handset the test plays on the socket. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallTest {
    /**
     * The handset's own JID: stanzas are addressed to it, and replies are checked for it as
     * sender.
     */
    private static final String ME = "5511912345678@s.whatsapp.net";
    private static Socket joao;
    private static BufferedReader fromServer;

    @BeforeAll
    static void start() throws Exception {
        // The handset's number, which is ME without its country code 55.
        Handset.launchRegistered("11912345678");
        // Registers the peer account and keeps its token for the PLAIN auth below.
        String token = Handset.register("55", "11933332222");
        joao = new Socket("127.0.0.1", Handset.calls.port());
        // Reads wait at most 20 seconds, so a missing stanza fails the test instead of hanging it.
        joao.setSoTimeout(20000);
        fromServer = new BufferedReader(new InputStreamReader(joao.getInputStream(), StandardCharsets.UTF_8));
        send("<stream:features to='s.whatsapp.net' user='5511933332222'/>");
        send("<auth mechanism='PLAIN' user='5511933332222' token='" + token + "'/>");
        // The first line back must be exactly <success/> before any test runs.
        assertEquals("<success/>", fromServer.readLine());
    }

    @AfterAll
    static void stop() throws Exception {
        joao.close();
        Handset.stopStandIns();
    }

    private static void send(String node) throws Exception {
        OutputStream out = joao.getOutputStream();
        out.write((node + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next call stanza João receives. */
    private static String received(String child) throws Exception {
        String line;
        // Skips every line that lacks the tag, so those lines are gone for later reads. It is a
        // substring match, so a longer tag with the same prefix also matches.
        while ((line = fromServer.readLine()) != null) {
            if (line.contains("<" + child)) return line;
        }
        throw new AssertionError("connection closed before <" + child + ">");
    }

    private static String status() {
        // Item 1 of the call screen holds the status text, and item 2 holds the duration.
        return ((StringItem) Handset.awaitScreen(CallScreen.class).get(1)).getText();
    }

    private static String durationText() {
        return ((StringItem) Handset.awaitScreen(CallScreen.class).get(2)).getText();
    }

    @Test
    @Order(1)
    void anIncomingCallIsAnsweredAndEndedByThePeer() throws Exception {
        send("<call to='" + ME + "' id='c1'><offer call-id='call-joao-1' media='audio' port='5223'/></call>");
        Handset.awaitScreen(CallScreen.class);
        // Atender is pressed only once the manager reports RINGING.
        Handset.await("the call ringing", () -> VoiceCallManager.getInstance().getState() == VoiceCallManager.STATE_RINGING);

        Handset.command("Atender");
        String accept = received("accept");
        // The accept must come from ME and carry the offered call-id.
        assertEquals(true, accept.contains("from='" + ME + "'") && accept.contains("call-id='call-joao-1'"));
        Handset.await("Conectado", () -> status().startsWith("Conectado"));
        // The duration moving off 00:00 shows the timer runs after connecting.
        Handset.await("the duration running", () -> !durationText().equals("00:00"));

        // Audio frames that arrive on the call port reach the speaker.
        try (DatagramSocket udp = new DatagramSocket()) {
            // Sends a 32-byte frame to the offered port 5223 on each poll until the console shows
            // it played, so a frame sent before the port is open is simply sent again.
            Handset.await("a frame played", () -> {
                udp.send(new DatagramPacket(new byte[32], 32, InetAddress.getLoopbackAddress(), 5223));
                return Handset.console().contains("[speaker] playing audio/amr, 32 bytes");
            });
        }

        // The peer ends the call; its reason must show after "Chamada encerrada: " and be echoed
        // in the handset's own terminate.
        send("<call to='" + ME + "' id='c2'><terminate call-id='call-joao-1' reason='Encerrado pelo usuário'/></call>");
        Handset.await("encerrada", () -> status().equals("Chamada encerrada: Encerrado pelo usuário"));
        assertEquals(VoiceCallManager.STATE_IDLE, VoiceCallManager.getInstance().getState());
        assertEquals(true, received("terminate").contains("reason='Encerrado pelo usuário'"));
        // Returns to the chat list, the screen test 2 starts from.
        Handset.command("Voltar");
        Handset.awaitScreen(ChatListCanvas.class);
    }

    @Test
    @Order(2)
    void anOutgoingCallReachesThePeerAndConnectsOnItsAnswer() throws Exception {
        // Two DOWN presses select the chat whose peer is checked below.
        Handset.key(Canvas.DOWN);
        Handset.key(Canvas.DOWN);
        Handset.command("Fazer Chamada");
        assertEquals("Chamando...", status());
        String offer = received("offer");
        // The handset makes the call id, so it is read from the manager and matched in the offer.
        String callId = VoiceCallManager.getInstance().getCallId();
        assertEquals(true, offer.contains("from='" + ME + "'") && offer.contains("call-id='" + callId + "'"));
        assertEquals(Jid.of("5511933332222@s.whatsapp.net"), VoiceCallManager.getInstance().getActivePeer());

        send("<call to='" + ME + "' id='c3'><accept call-id='" + callId + "' port='5223'/></call>");
        Handset.await("Conectado", () -> status().startsWith("Conectado"));
        Handset.command("Encerrar");
        // Reading the terminate here also keeps it from being taken for a later call's stanza.
        received("terminate");
        Handset.awaitScreen(ChatListCanvas.class);
    }

    @Test
    @Order(3)
    void commandsOutOfTurnLeaveTheCallStateAlone() throws Exception {
        // Drives the manager directly, without the UI, to test its state guards.
        VoiceCallManager calls = VoiceCallManager.getInstance();
        // Nothing rings, so there is nothing to accept.
        calls.acceptCall();
        assertEquals(VoiceCallManager.STATE_IDLE, calls.getState());

        calls.startCall(Jid.of("5511933332222@s.whatsapp.net"));
        String callId = calls.getCallId();
        // Takes the offer line so later reads start after it.
        received("offer");
        // A second call while one is being placed is ignored, and so is accept.
        calls.startCall(Jid.of("5511987654321@s.whatsapp.net"));
        calls.acceptCall();
        assertEquals(VoiceCallManager.STATE_CALLING, calls.getState());
        assertEquals(callId, calls.getCallId());

        // An offer that comes meanwhile leaves the call being placed as it is, so the answer to it
        // still connects.
        send("<call to='" + ME + "' id='c4'><offer call-id='call-joao-2' media='audio' port='5223'/></call>");
        send("<call to='" + ME + "' id='c5'><accept call-id='" + callId + "' port='5223'/></call>");
        Handset.await("the call connected", () -> calls.getState() == VoiceCallManager.STATE_ACTIVE);
        // The second offer did not replace the call id.
        assertEquals(callId, calls.getCallId());

        send("<call to='" + ME + "' id='c6'><terminate call-id='" + callId + "' reason='busy'/></call>");
        Handset.await("the call ended by the peer", () -> calls.getState() == VoiceCallManager.STATE_IDLE);
        // Ending the call also clears the peer.
        assertEquals(null, calls.getActivePeer());
    }

    @Test
    @Order(4)
    void aCallAnsweredAndEndedAtOnceLetsGoOfTheCallPort() throws Exception {
        send("<call to='" + ME + "' id='c7'><offer call-id='call-joao-3' media='audio' port='5223'/></call>");
        Handset.awaitScreen(CallScreen.class);
        Handset.await("the call ringing", () -> VoiceCallManager.getInstance().getState() == VoiceCallManager.STATE_RINGING);
        // The receiver thread that Atender starts waits for the account, so Encerrar comes before
        // it has opened the call port.
        synchronized (AccountStore.class) {
            Handset.command("Atender");
            Handset.command("Encerrar");
        }
        received("terminate");
        Handset.await("the receiver thread ended", () -> !Handset.running(VoiceCallManager.class));
        // It let go of the call port, so the next call can open it.
        new DatagramSocket(5223).close();
    }
}
