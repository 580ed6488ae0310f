package com.lanvedor.net;

import com.lanvedor.protocol.KeyValue;
import com.lanvedor.protocol.ProtocolTreeNode;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.util.SimpleJson;
import com.lanvedor.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

/**
 * Single shared connection that owns one socket and one worker thread. run() reads nodes until
 * running is cleared. Listener callbacks fired from run() arrive on the worker thread, while
 * disconnect() fires its own callback on the caller's thread.
 */
public class SocketConnectionManager implements Runnable {

    public static final String WA_SERVER_DOMAIN = "s.whatsapp.net";
    public static final String WA_VERSION = "2.26.41.71";
    public static final String WA_USER_AGENT = "WhatsApp/" + WA_VERSION + " BlackBerry/9900 J2ME/CLDC-1.1";

    private SocketConnection socket;
    private InputStream in;
    private OutputStream out;
    /** Volatile because an older worker compares itself with it to know it must end. */
    private volatile Thread workerThread;
    /**
     * Volatile because the caller's thread sets it in connect() and disconnect(), and the worker
     * thread clears it in run()'s finally.
     */
    private volatile boolean running = false;
    private Vector listeners = new Vector();
    private static SocketConnectionManager instance;

    private SocketConnectionManager() { }

    /**
     * Synchronized so that two first calls made at the same time still create only one instance.
     */
    public static synchronized SocketConnectionManager getInstance() {
        if (instance == null) {
            instance = new SocketConnectionManager();
        }
        return instance;
    }

    public synchronized void addConnectionListener(ConnectionListener l) {
        // Null and already-registered listeners are ignored, so each listener gets each event
        // once.
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public synchronized void removeConnectionListener(ConnectionListener l) {
        if (l != null) {
            listeners.removeElement(l);
        }
    }

    public synchronized boolean isConnected() {
        return running && socket != null;
    }

    public synchronized void connect() {
        // A second connect() while running does nothing. running is set before the thread starts,
        // so a quick repeat call cannot start a second worker.
        if (running) { return; }
        running = true;
        workerThread = new Thread(this);
        workerThread.start();
    }

    public synchronized void disconnect() {
        // running is cleared before the streams close. When the worker's blocked read then fails,
        // its catch block skips its own error and disconnect callbacks, so listeners hear only
        // "User disconnected".
        running = false;
        closeStreams();
        notifyDisconnected("User disconnected");
    }

    /**
     * Each close has its own try, so one failure does not leave the others open. The fields are
     * nulled so that sendNode() and readNode() treat the connection as closed. A second call finds
     * nulls and does nothing.
     */
    private void closeStreams() {
        try { if (in != null) in.close(); }     catch (Exception e) { }
        try { if (out != null) out.close(); }    catch (Exception e) { }
        try { if (socket != null) socket.close(); } catch (Exception e) { }
        in = null; out = null; socket = null;
    }

    public void run() {
        AccountStore account = AccountStore.getInstance();
        String host = account.getServerHost();
        int port = account.getServerPort();

        try {
            socket = NetworkUtil.openSocket(host, port);
            // KEEPALIVE is on, and a DELAY of 0 turns off small-write batching so that each short
            // node is sent at once.
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            socket.setSocketOption(SocketConnection.DELAY, 0);
            in = socket.openInputStream();
            out = socket.openOutputStream();
            // Listeners hear onConnected before the stream-open and auth nodes are written.
            notifyConnected();
            sendStreamOpen(account);

            while (running && workerThread == Thread.currentThread()) {
                ProtocolTreeNode node = readNode();
                if (node != null) {
                    handleIncomingNode(node);
                }
            }
        } catch (Exception e) {
            // Failures are reported only when nobody asked to stop, and only by the current worker.
            // After disconnect() the resulting exception is silent.
            if (running && workerThread == Thread.currentThread()) {
                notifyError("Connection failed: " + e.getMessage());
                notifyDisconnected(e.getMessage());
            }
        } finally {
            // Runs on every exit, so a later connect() starts from closed streams and running ==
            // false. A worker that disconnect() and a quick connect() left behind touches nothing:
            // the streams and the flag are the new worker's.
            synchronized (this) {
                if (workerThread == Thread.currentThread()) {
                    closeStreams();
                    running = false;
                }
            }
        }
    }

    /**
     * The features node is always sent before auth. The user value is the country code and phone
     * number joined with no separator, e.g. "1" + "5550100" gives "15550100".
     */
    private void sendStreamOpen(AccountStore account) throws Exception {
        KeyValue[] featureAttrs = new KeyValue[] {
            new KeyValue("to", WA_SERVER_DOMAIN),
            new KeyValue("domain", WA_SERVER_DOMAIN),
            new KeyValue("resource", "BlackBerry"),
            new KeyValue("version", "1.0"),
            new KeyValue("user-agent", WA_USER_AGENT),
            new KeyValue("user", account.getCountryCode() + account.getPhoneNumber())
        };
        sendNode(new ProtocolTreeNode("stream:features", featureAttrs));
        sendAuth(account);
    }

    private void sendAuth(AccountStore account) throws Exception {
        KeyValue[] authAttrs = new KeyValue[] {
            new KeyValue("mechanism", "PLAIN"),
            new KeyValue("user", account.getCountryCode() + account.getPhoneNumber()),
            new KeyValue("token", account.getAuthToken())
        };
        sendNode(new ProtocolTreeNode("auth", authAttrs));
    }

    /**
     * Synchronized so that two nodes are never interleaved on the stream. The call does nothing
     * when not connected or when node is null. Each node goes out as one UTF-8 line.
     */
    public synchronized void sendNode(ProtocolTreeNode node) throws Exception {
        if (out == null || node == null) { return; }
        String xml = node.toXmlString() + "\n";
        byte[] bytes = xml.getBytes("UTF-8");
        out.write(bytes);
        out.flush();
    }

    /**
     * Throws on end of stream, so the run loop ends and reports the lost connection. Returns null
     * once more than 65536 chars have been read without a complete node, and the partial text is
     * discarded.
     */
    private ProtocolTreeNode readNode() throws Exception {
        if (in == null) { return null; }
        StringBuffer buf = new StringBuffer();
        int c;
        boolean inTag = false;
        // How many elements are open, and where the last tag began.
        int depth = 0;
        int tagStart = 0;
        while ((c = in.read()) != -1) {
            char ch = (char) c;
            buf.append(ch);
            if (ch == '<') { inTag = true; tagStart = buf.length() - 1; }
            else if (ch == '>' && inTag) {
                inTag = false;
                // An opening tag goes one level in, a closing tag one level out, and a self-closing
                // tag stays. "<ping/>" completes at its '>', and "<a x='1'><b/></a>" only at
                // the '>' that closes a. Each byte was read as one char, so the UTF-8 that
                // sendNode writes is joined back into its characters first.
                if (buf.charAt(tagStart + 1) == '/') { depth--; }
                else if (buf.charAt(buf.length() - 2) != '/') { depth++; }
                if (depth <= 0) {
                    return parseSimpleXmlNode(SimpleJson.fixMojibake(buf.toString().trim()));
                }
            }
            if (buf.length() > 65536) { break; }
        }
        if (c == -1) { throw new java.io.IOException("Connection closed by server"); }
        return null;
    }

    /**
     * Parses one element: its tag, its attributes, and then either text or at most one child
     * element.
     */
    private ProtocolTreeNode parseSimpleXmlNode(String xml) {
        if (xml == null || xml.length() == 0) { return null; }
        xml = xml.trim();
        if (!xml.startsWith("<") || !xml.endsWith(">")) { return null; }
        try {
            int spaceIdx = xml.indexOf(' ');
            int endIdx = xml.indexOf('>');
            // The tag ends at the first space, or at the first '>' when no space comes before it.
            // For "<ping/>", endIdx is 6 and stepping back over '/' gives the tag "ping".
            if (spaceIdx == -1 || spaceIdx > endIdx) {
                spaceIdx = endIdx;
                if (xml.endsWith("/>") && spaceIdx > 1 && xml.charAt(spaceIdx - 1) == '/') {
                    spaceIdx--;
                }
            }
            String tag = xml.substring(1, spaceIdx);
            Vector attrs = new Vector();
            boolean selfClosing = xml.endsWith("/>");
            // Attribute text stops before "/>" on self-closing tags and at the first '>'
            // otherwise.
            int attrEnd = selfClosing ? xml.length() - 2 : endIdx;
            if (spaceIdx < attrEnd) {
                parseAttributes(xml.substring(spaceIdx, attrEnd), attrs);
            }
            KeyValue[] keyValues = new KeyValue[attrs.size()];
            for (int i = 0; i < attrs.size(); i++) {
                keyValues[i] = (KeyValue) attrs.elementAt(i);
            }
            if (selfClosing) {
                return new ProtocolTreeNode(tag, keyValues);
            }
            int contentStart = endIdx + 1;
            // The content is the text between the first '>' and the last "</". If it contains '<',
            // it is parsed as a single child. If that parse returns null, the content is kept as
            // text.
            int closeStart = StringUtil.lastIndexOf(xml, "</");
            if (closeStart > contentStart) {
                String content = xml.substring(contentStart, closeStart);
                if (content.indexOf('<') != -1) {
                    ProtocolTreeNode[] children = new ProtocolTreeNode[1];
                    ProtocolTreeNode child = parseSimpleXmlNode(content);
                    if (child != null) {
                        children[0] = child;
                        return new ProtocolTreeNode(tag, keyValues, children, null);
                    }
                }
                return new ProtocolTreeNode(tag, keyValues, content);
            }
            return new ProtocolTreeNode(tag, keyValues);
        } catch (Exception e) {
            // Any parse exception still yields a node, tagged "raw", with the whole text as its
            // data.
            return new ProtocolTreeNode("raw", null, xml);
        }
    }

    private void parseAttributes(String attrStr, Vector result) {
        // Entries with no '=', or with '=' as their first character, are skipped. A value in
        // matching double or single quotes runs to its closing quote, spaces included, and the
        // quotes are stripped; an unquoted value ends at the next space.
        String[] pairs = StringUtil.split(attrStr, ' ');
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String val = pair.substring(eq + 1).trim();
                char quote = val.length() > 0 ? val.charAt(0) : ' ';
                // Split pieces are joined back until the one that holds the closing quote.
                while ((quote == '"' || quote == '\'') && i + 1 < pairs.length
                        && (val.length() < 2 || val.charAt(val.length() - 1) != quote)) {
                    val = val + " " + pairs[++i];
                }
                if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) {
                    val = val.substring(1, val.length() - 1);
                } else if (val.startsWith("'") && val.endsWith("'") && val.length() >= 2) {
                    val = val.substring(1, val.length() - 1);
                }
                result.addElement(new KeyValue(key, val));
            }
        }
    }

    /**
     * "success" and "failure" fire their auth callbacks first, and every node, including those
     * two, then reaches onNodeReceived. A failure with no reason attribute gets a default message.
     */
    private void handleIncomingNode(ProtocolTreeNode node) {
        String tag = node.getTag();
        if ("success".equals(tag)) {
            notifyAuthenticated();
        } else if ("failure".equals(tag)) {
            String reason = node.getAttribute("reason");
            notifyAuthFailed(reason != null ? reason : "Authentication failed");
        }
        notifyNodeReceived(node);
    }

    private void notifyConnected() {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onConnected();
        }
    }

    private void notifyDisconnected(String r) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onDisconnected(r);
        }
    }

    private void notifyAuthenticated() {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onAuthenticated();
        }
    }

    private void notifyAuthFailed(String r) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onAuthFailed(r);
        }
    }

    private void notifyNodeReceived(ProtocolTreeNode node) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onNodeReceived(node);
        }
    }

    private void notifyError(String msg) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ConnectionListener) listeners.elementAt(i)).onError(msg);
        }
    }
}
