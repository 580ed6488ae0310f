/*
 * Plays the socket server for SocketConnectionManager on a loopback port and reads the login lines
 * the client writes. It then writes back a mix of nodes and checks the order in which a recording
 * listener heard them. After that it checks an outgoing node, then a disconnect followed at once
 * by a new connection that logs in again. Last, it checks the loss reported when the server closes
 * that second socket. The bridge.host and bridge.port properties are set before launch and connect
 * so that the client dials this test's socket.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvedor.net.ConnectionListener;
import com.lanvedor.net.SocketConnectionManager;
import com.lanvedor.protocol.Jid;
import com.lanvedor.protocol.KeyValue;
import com.lanvedor.protocol.ProtocolTreeNode;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.voice.VoiceCallManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** How SocketConnectionManager writes and reads nodes, against a server played by the test. */
class SocketNodesTest {
    /**
     * The listener appends while the test thread polls it through Handset.await, so the list must
     * tolerate concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each callback appends one string, so the final assertion checks both which callbacks ran and
     * their order; a received node is recorded as its toXmlString form.
     */
    private final ConnectionListener recorder = new ConnectionListener() {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected(String reason) { events.add("disconnected: " + reason); }
        public void onAuthenticated() { events.add("authenticated"); }
        public void onAuthFailed(String reason) { events.add("auth failed: " + reason); }
        public void onNodeReceived(ProtocolTreeNode node) { events.add(node.toXmlString()); }
        public void onError(String error) { events.add("error: " + error); }
    };

    @Test
    void writesOneNodePerLineAndReadsTheServersNodes() throws Exception {
        // Port 0 lets the system pick a free port, read back by getLocalPort; a backlog of 1 is
        // enough for the one pending connection at a time.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("bridge.url", "http://127.0.0.1:" + Handset.closedPort() + "/server/whatsapp");
            System.setProperty("bridge.host", "127.0.0.1");
            System.setProperty("bridge.port", String.valueOf(server.getLocalPort()));
            Handset.launch();
            // The stored number lacks the country code; the expected login lines show it sent as
            // user 5511912345678, that is with 55 in front.
            AccountStore.getInstance().setPhoneNumber("11912345678");
            AccountStore.getInstance().setAuthToken("t0k3n");
            SocketConnectionManager connection = SocketConnectionManager.getInstance();
            connection.addConnectionListener(recorder);
            connection.connect();

            // Blocks until connect() has opened the socket; both login lines are then read one
            // line per node.
            Socket s = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("<stream:features to='s.whatsapp.net' domain='s.whatsapp.net' resource='BlackBerry' version='1.0'"
                    + " user-agent='" + SocketConnectionManager.WA_USER_AGENT + "' user='5511912345678'/>", in.readLine());
            assertEquals("<auth mechanism='PLAIN' user='5511912345678' token='t0k3n'/>", in.readLine());

            // The attributes mix double quotes, single quotes and an unquoted value (to=x); the
            // expected events show every one rewritten with single quotes.
            s.getOutputStream().write(("<success/>\n"
                    + "<ack class=\"call done\" reason='Encerrado pelo usuário' to=x/>\n"
                    + "<call from=\"5511933332222@s.whatsapp.net\" id='c1'><offer call-id='c9' port='5223'/></call>\n"
                    + "<iq id='2'><query><item/></query></iq>\n"
                    + "<failure reason='not-authorized'/>\n").getBytes(StandardCharsets.UTF_8));
            // Nodes are read on another thread, so the test waits for the last one written before
            // comparing the whole list.
            Handset.await("the server's nodes", () -> events.contains("<failure reason='not-authorized'/>"));
            // Quoted values keep their spaces; an unquoted value ends at the next space. A node
            // ends at its own closing tag, not at its child's.
            assertEquals(List.of("connected", "authenticated", "<success/>",
                    "<ack class='call done' reason='Encerrado pelo usuário' to='x'/>",
                    "<call from='5511933332222@s.whatsapp.net' id='c1'><offer call-id='c9' port='5223'/></call>",
                    "<iq id='2'><query><item/></query></iq>", "auth failed: not-authorized", "<failure reason='not-authorized'/>"),
                    events);
            // The MIDlet hands the call node to the call manager: the offer rings.
            assertEquals(VoiceCallManager.STATE_RINGING, VoiceCallManager.getInstance().getState());
            // The peer comes from the call node's from attribute.
            assertEquals(Jid.of("5511933332222@s.whatsapp.net"), VoiceCallManager.getInstance().getActivePeer());

            // An outgoing node is written as one line, with its text child as element content.
            connection.sendNode(new ProtocolTreeNode("message", new KeyValue[] {new KeyValue("to", "5511933332222@s.whatsapp.net")},
                    new ProtocolTreeNode("body", null, "Oi, tudo bem?")));
            assertEquals("<message to='5511933332222@s.whatsapp.net'><body>Oi, tudo bem?</body></message>", in.readLine());

            connection.disconnect();
            // isConnected turns false as soon as disconnect returns, without waiting for the
            // worker to end.
            assertEquals(false, connection.isConnected());
            // Connected again at once: the worker that is still ending leaves the new connection
            // alone.
            connection.connect();
            // The first socket was closed by the disconnect, so the server side reads end of
            // stream.
            assertEquals(null, in.readLine());
            // Try-with-resources closes this socket when the block ends. That close is the server
            // ending the stream, which the wait after the block listens for.
            try (Socket again = server.accept()) {
                BufferedReader in2 = new BufferedReader(new InputStreamReader(again.getInputStream(), StandardCharsets.UTF_8));
                assertEquals(true, in2.readLine().startsWith("<stream:features "));
                assertEquals(true, in2.readLine().startsWith("<auth "));
                again.getOutputStream().write("<success/>\n".getBytes(StandardCharsets.UTF_8));
                // lastIndexOf is greater than indexOf only once a second authenticated event has
                // been recorded.
                Handset.await("the second login", () -> events.lastIndexOf("authenticated") > events.indexOf("authenticated"));
                assertEquals(true, connection.isConnected());
            }
            // The server ends the stream: the listeners hear that the connection was lost.
            Handset.await("the lost connection", () -> events.contains("disconnected: Connection closed by server"));
            assertEquals(false, connection.isConnected());
        }
    }
}
