package bridge;

/*
 * Stand-in for the socket server that SocketConnectionManager logs into, which can't be had here.
 * Written from SocketConnectionManager and VoiceCallManager, its only callers. Each node arrives
 * as one line. After stream:features and auth it answers <success/> when the token is the one
 * /v2/register gave that user (country code + phone), else <failure reason='not-authorized'/> and
 * closes. A "call" node from a logged-in user goes to the connections logged in as the user of its
 * "to", with from='<caller>@s.whatsapp.net' added; an offer also queues a "call" event on the
 * bridge for the account whose device ID is the callee's number.
 */

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallServer {
    private static final Pattern OPEN_TAG = Pattern.compile("<([^\\s/>]+)((?:\\s+[^\\s=]+='[^']*')*)\\s*(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)='([^']*)'");

    private final ServerSocket server;
    private final BridgeServer bridge;
    private final PrintStream log;
    private final Map<String, List<Socket>> online = new ConcurrentHashMap<>();

    /** One element of a line: its tag, its attributes and at most one child. */
    record Node(String tag, Map<String, String> attrs, Node child) {
        static Node parse(String xml) {
            Matcher m = OPEN_TAG.matcher(xml.trim());
            if (!m.lookingAt()) return null;
            Map<String, String> attrs = new LinkedHashMap<>();
            Matcher a = ATTRIBUTE.matcher(m.group(2));
            while (a.find()) attrs.put(a.group(1), a.group(2));
            String rest = xml.trim().substring(m.end());
            Node child = m.group(3).isEmpty() && rest.startsWith("<") && !rest.startsWith("</") ? parse(rest) : null;
            return new Node(m.group(1), attrs, child);
        }

        /** Written with an explicit end tag, as the client writes a node that has a child. */
        String write() {
            StringBuilder sb = new StringBuilder("<").append(tag);
            attrs.forEach((k, v) -> sb.append(' ').append(k).append("='").append(v).append('\''));
            sb.append('>');
            if (child != null) sb.append(child.write());
            return sb.append("</").append(tag).append('>').toString();
        }
    }

    public CallServer(int port, BridgeServer bridge, PrintStream log) throws IOException {
        this.bridge = bridge;
        this.log = log;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "call-server");
        accept.setDaemon(true);
        accept.start();
        log.println("[socket] listening on 127.0.0.1:" + port());
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        online.values().forEach(list -> list.forEach(CallServer::closeQuietly));
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "call-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        String user = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Node node = Node.parse(line);
                if (node == null) continue;
                log.println("[socket] " + (user != null ? user : "?") + " sent <" + node.tag() + ">");
                if (node.tag().equals("auth")) {
                    String token = bridge.tokenFor(node.attrs().getOrDefault("user", ""));
                    if (token == null || !token.equals(node.attrs().get("token"))) {
                        log.println("[socket] login refused for " + node.attrs().get("user"));
                        send(s, "<failure reason='not-authorized'/>");
                        return;
                    }
                    user = node.attrs().get("user");
                    online.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(s);
                    log.println("[socket] " + user + " logged in");
                    send(s, "<success/>");
                } else if (node.tag().equals("call") && user != null) {
                    forwardCall(user, node);
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            if (user != null) online.getOrDefault(user, List.of()).remove(s);
            closeQuietly(s);
        }
    }

    private void forwardCall(String caller, Node call) throws IOException {
        String to = call.attrs().getOrDefault("to", "");
        String callee = BridgeServer.user(to);
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("from", caller + "@s.whatsapp.net");
        attrs.putAll(call.attrs());
        String line = new Node("call", attrs, call.child()).write();
        List<Socket> targets = online.getOrDefault(callee, List.of());
        for (Socket t : targets) {
            try {
                send(t, line);
            } catch (IOException e) {
                log.println("[socket] could not reach " + callee + ": " + e.getMessage());
            }
        }
        log.println("[socket] call from " + caller + " to " + callee + " delivered to " + targets.size() + " connection(s)");
        if (call.child() != null && call.child().tag().equals("offer")) {
            JsonObject event = new JsonObject();
            event.addProperty("type", "call");
            event.addProperty("from", caller + "@s.whatsapp.net");
            event.addProperty("callId", call.child().attrs().getOrDefault("call-id", ""));
            bridge.queueEvent(callee, event);
        }
    }

    private static void send(Socket s, String node) throws IOException {
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write((node + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
