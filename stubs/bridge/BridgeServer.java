package bridge;

/*
 * Stand-in for the HTTP bridge server that the MIDlet talks to (BaileysBridgeClient, QRCodeScreen,
 * RegistrationClient), which can't be had here. Written from those callers: it keeps accounts by
 * device ID, pairs them by a simulated QR scan, gives each paired account a copy of the seed's
 * chats, stores and delivers messages between accounts (an account's number is its device ID),
 * serves images, long-polls events on /sync and registers numbers by SMS codes printed on its
 * console. Every reply is computed from that state. One line is printed per request.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class BridgeServer {
    public static final String BASE_PATH = "/server/whatsapp";
    static final int SYNC_WAIT_SECONDS = 5;
    private static final JsonObject CLOSE = new JsonObject();

    private final HttpServer http;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final PrintStream log;
    private final long pairDelayMs;
    private final JsonArray seedChats;
    private final Path seedDir;
    // Names the stand-in knows for numbers: the seed's one-to-one chats and group senders.
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextId = new AtomicLong(1);
    // One lock for all account state: a delivery touches two accounts at once.
    private final Object lock = new Object();
    private volatile boolean stopping;

    static class Account {
        final String id;
        boolean paired;
        boolean scanStarted;
        boolean snapshotSent;
        final Map<String, Chat> chats = new LinkedHashMap<>();
        final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

        Account(String id) { this.id = id; }
    }

    static class Chat {
        final String jid;
        final String name;
        int unread;
        final List<JsonObject> messages = new ArrayList<>();

        Chat(String jid, String name) { this.jid = jid; this.name = name; }

        long lastActivity() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).get("timestamp").getAsLong();
        }
    }

    public BridgeServer(int port, Path seedFile, long pairDelayMs, PrintStream log) throws IOException {
        this.log = log;
        this.pairDelayMs = pairDelayMs;
        this.seedDir = seedFile.toAbsolutePath().getParent();
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        this.seedChats = seed.getAsJsonArray("chats");
        for (JsonElement c : seedChats) {
            JsonObject chat = c.getAsJsonObject();
            if (!chat.get("jid").getAsString().endsWith("@g.us")) {
                names.put(chat.get("jid").getAsString(), chat.get("name").getAsString());
            }
            for (JsonElement m : chat.getAsJsonArray("messages")) {
                String participant = str(m.getAsJsonObject(), "participant");
                String senderName = str(m.getAsJsonObject(), "senderName");
                if (participant != null && senderName != null) names.putIfAbsent(participant, senderName);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE_PATH, this::handle);
        http.setExecutor(workers);
        http.start();
        log.println("[bridge] listening on " + baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + BASE_PATH; }

    /** Waiting syncs are told the connection closed for good, then the server stops. */
    public void stop() {
        stopping = true;
        for (Account a : accounts.values()) a.events.add(CLOSE);
        http.stop(1);
        workers.shutdownNow();
        timer.shutdownNow();
        log.println("[bridge] stopped");
    }

    /** The token /v2/register gave the number (country code + phone), or null. */
    String tokenFor(String number) { return tokens.get(number); }

    /** Queues a sync event for the account with that device ID, if it exists. */
    void queueEvent(String deviceId, JsonObject event) {
        Account a = accounts.get(deviceId);
        if (a != null) a.events.add(event);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (Exception e) {
            code = respond(ex, 500, error(e.toString()));
        }
        log.println("[bridge] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.close();
    }

    private int route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/v2/code")) return requestCode(ex, body(ex));
        if (path.equals("/v2/register")) return register(ex, body(ex));
        if (!path.startsWith("/api/device/")) return respond(ex, 404, error("not found"));

        String[] parts = path.substring("/api/device/".length()).split("/", 2);
        if (parts.length < 2) return respond(ex, 404, error("not found"));
        String id = parts[0];
        String action = parts[1];
        if (action.equals("qr.png")) return qr(ex, id);
        if (action.equals("sync")) return sync(ex, id);

        Account a = accounts.get(id);
        if (action.equals("status")) {
            boolean paired = a != null && a.paired;
            JsonObject status = obj("status", paired ? "open" : "qr");
            if (!paired) status.addProperty("has_qr", true);
            return respond(ex, 200, status);
        }
        if (a == null || !a.paired) return respond(ex, 401, error("device not paired"));
        synchronized (lock) {
            switch (action) {
                case "chats": return chats(ex, a, intParam(query, "limit", 50));
                case "messages": return messages(ex, a, query);
                case "send": return send(ex, a, body(ex));
                case "send_audio": return sendAudio(ex, a, body(ex));
                case "mark_read": return markRead(ex, a, body(ex));
                default:
                    if (action.startsWith("media/")) {
                        return media(ex, a, action.substring("media/".length()), intParam(query, "w", 200));
                    }
                    return respond(ex, 404, error("not found"));
            }
        }
    }

    // --- pairing ---

    private int qr(HttpExchange ex, String id) throws IOException {
        Account a = accounts.computeIfAbsent(id, this::newAccount);
        synchronized (lock) {
            if (a.paired) return respond(ex, 404, error("already paired"));
            if (!a.scanStarted) {
                // The first QR request stands for the phone scanning it; pairing ends after the delay.
                a.scanStarted = true;
                timer.schedule(() -> pair(a), pairDelayMs, TimeUnit.MILLISECONDS);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(drawCode(id), "png", png);
        return respond(ex, 200, "image/png", png.toByteArray());
    }

    private void pair(Account a) {
        synchronized (lock) {
            a.paired = true;
        }
        log.println("[bridge] device " + a.id + " paired");
    }

    /** A QR-like picture drawn from the device ID: a stand-in for a pairing code, not scannable. */
    private static BufferedImage drawCode(String id) {
        int modules = 25;
        int scale = 7;
        int quiet = 2;
        byte[] bits;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            ByteArrayOutputStream pool = new ByteArrayOutputStream();
            byte[] block = id.getBytes(StandardCharsets.UTF_8);
            while (pool.size() * 8 < modules * modules) {
                block = sha.digest(block);
                pool.write(block, 0, block.length);
            }
            bits = pool.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int size = (modules + 2 * quiet) * scale;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.BLACK);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                int n = y * modules + x;
                boolean dark = finder(x, y, modules) != 0 ? finder(x, y, modules) > 0
                        : ((bits[n / 8] >> (n % 8)) & 1) == 1;
                if (dark) g.fillRect((x + quiet) * scale, (y + quiet) * scale, scale, scale);
            }
        }
        g.dispose();
        return img;
    }

    /** Inside one of the three corner squares: 1 dark, -1 light; 0 elsewhere. */
    private static int finder(int x, int y, int modules) {
        int fx = x < 8 ? x : (x >= modules - 8 ? x - (modules - 8) - 1 : -100);
        int fy = y < 8 ? y : (y >= modules - 8 ? y - (modules - 8) - 1 : -100);
        if (fx == -100 || fy == -100 || (x >= modules - 8 && y >= modules - 8)) return 0;
        if (fx < 0 || fy < 0 || fx > 6 || fy > 6) return -1;
        int ring = Math.min(Math.min(fx, fy), Math.min(6 - fx, 6 - fy));
        return ring == 1 ? -1 : 1;
    }

    private Account newAccount(String id) {
        Account a = new Account(id);
        // The linked phone's history: a copy of the seed's chats.
        for (JsonElement c : seedChats) {
            JsonObject seed = c.getAsJsonObject();
            Chat chat = new Chat(seed.get("jid").getAsString(), seed.get("name").getAsString());
            chat.unread = seed.has("unread") ? seed.get("unread").getAsInt() : 0;
            for (JsonElement m : seed.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject().deepCopy();
                msg.addProperty("hasImage", msg.has("image"));
                chat.messages.add(msg);
            }
            chat.messages.sort(Comparator.comparingLong(m -> m.get("timestamp").getAsLong()));
            a.chats.put(chat.jid, chat);
        }
        return a;
    }

    // --- reading ---

    private int chats(HttpExchange ex, Account a, int limit) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("chats", chatList(a, limit));
        return respond(ex, 200, reply);
    }

    private JsonArray chatList(Account a, int limit) {
        List<Chat> sorted = new ArrayList<>(a.chats.values());
        sorted.sort(Comparator.comparingLong(Chat::lastActivity).reversed());
        JsonArray list = new JsonArray();
        for (Chat c : sorted.subList(0, Math.min(limit, sorted.size()))) list.add(entry(c));
        return list;
    }

    private static JsonObject entry(Chat c) {
        JsonObject e = new JsonObject();
        e.addProperty("jid", c.jid);
        e.addProperty("name", c.name);
        e.addProperty("lastMessage", c.messages.isEmpty() ? "" : c.messages.get(c.messages.size() - 1).get("text").getAsString());
        e.addProperty("unread", c.unread);
        return e;
    }

    private int messages(HttpExchange ex, Account a, Map<String, String> query) throws IOException {
        Chat chat = a.chats.get(query.getOrDefault("jid", ""));
        int limit = intParam(query, "limit", 15);
        long before = query.containsKey("before_ts") ? Long.parseLong(query.get("before_ts")) : Long.MAX_VALUE;
        List<JsonObject> older = new ArrayList<>();
        if (chat != null) {
            for (JsonObject m : chat.messages) {
                if (m.get("timestamp").getAsLong() < before) older.add(m);
            }
        }
        JsonArray page = new JsonArray();
        for (JsonObject m : older.subList(Math.max(0, older.size() - limit), older.size())) {
            JsonObject out = m.deepCopy();
            out.remove("image");
            page.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("messages", page);
        return respond(ex, 200, reply);
    }

    private int media(HttpExchange ex, Account a, String msgId, int width) throws IOException {
        for (Chat c : a.chats.values()) {
            for (JsonObject m : c.messages) {
                if (msgId.equals(str(m, "id")) && m.has("image")) {
                    BufferedImage src = ImageIO.read(seedDir.resolve(m.get("image").getAsString()).toFile());
                    int w = Math.max(1, Math.min(width, src.getWidth()));
                    int h = Math.max(1, src.getHeight() * w / src.getWidth());
                    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = scaled.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(src, 0, 0, w, h, null);
                    g.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(scaled, "png", png);
                    return respond(ex, 200, "image/png", png.toByteArray());
                }
            }
        }
        return respond(ex, 404, error("no image for " + msgId));
    }

    private int sync(HttpExchange ex, String id) throws Exception {
        Account a = accounts.get(id);
        if (a == null) {
            // Unknown here (never paired, or lost with a restart): the client must show a QR again.
            return respond(ex, 200, obj("type", "qr"));
        }
        synchronized (lock) {
            if (a.paired && !a.snapshotSent) {
                a.snapshotSent = true;
                JsonObject snapshot = obj("type", "snapshot");
                snapshot.add("chats", chatList(a, Integer.MAX_VALUE));
                return respond(ex, 200, snapshot);
            }
        }
        JsonObject next = stopping ? CLOSE : a.events.poll(SYNC_WAIT_SECONDS, TimeUnit.SECONDS);
        if (next == CLOSE || stopping) {
            JsonObject close = obj("type", "connection");
            close.addProperty("status", "close");
            close.addProperty("reconnect", false);
            return respond(ex, 200, close);
        }
        if (next == null) return respond(ex, 200, "application/json", new byte[0]);
        return respond(ex, 200, next);
    }

    // --- writing ---

    private int send(HttpExchange ex, Account a, JsonObject body) throws IOException {
        String to = str(body, "to");
        String text = str(body, "text");
        if (to == null || text == null) return respond(ex, 400, error("to and text are required"));
        JsonObject msg = newMessage(text);
        putIfSet(msg, "quotedId", str(body, "quoted_id"));
        putIfSet(msg, "quotedText", str(body, "quoted_text"));
        putIfSet(msg, "quotedSender", str(body, "quoted_sender"));
        return store(ex, a, to, msg);
    }

    private int sendAudio(HttpExchange ex, Account a, JsonObject body) throws IOException {
        String to = str(body, "to");
        byte[] audio;
        try {
            audio = Base64.getDecoder().decode(body.has("base64") ? body.get("base64").getAsString() : "");
        } catch (IllegalArgumentException e) {
            return respond(ex, 400, error("base64 is not valid"));
        }
        if (to == null || audio.length == 0) return respond(ex, 400, error("to and audio are required"));
        String type = str(body, "mimetype");
        return store(ex, a, to, newMessage("Mensagem de voz (" + (type != null ? type : "audio") + ", " + audio.length + " bytes)"));
    }

    private JsonObject newMessage(String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", "sb" + nextId.getAndIncrement());
        msg.addProperty("fromMe", true);
        msg.addProperty("text", text);
        msg.addProperty("timestamp", System.currentTimeMillis());
        msg.addProperty("hasImage", false);
        return msg;
    }

    /** Keeps the message in the sender's chat and hands a copy to the account that "to" names. */
    private int store(HttpExchange ex, Account sender, String to, JsonObject msg) throws IOException {
        chat(sender, to).messages.add(msg);
        Account recipient = to.endsWith("@g.us") ? null : accounts.get(user(to));
        if (recipient != null && recipient != sender) {
            String from = sender.id + "@s.whatsapp.net";
            JsonObject copy = msg.deepCopy();
            copy.addProperty("fromMe", false);
            Chat chat = chat(recipient, from);
            chat.messages.add(copy);
            chat.unread++;
            JsonObject event = copy.deepCopy();
            event.addProperty("type", "message");
            event.addProperty("from", from);
            event.addProperty("name", names.getOrDefault(from, sender.id));
            recipient.events.add(event);
        }
        JsonObject reply = obj("status", "sent");
        reply.addProperty("id", msg.get("id").getAsString());
        return respond(ex, 200, reply);
    }

    private Chat chat(Account a, String jid) {
        return a.chats.computeIfAbsent(jid, j -> new Chat(j, names.getOrDefault(j, user(j))));
    }

    /** The number (or device ID) before a JID's '@'. */
    static String user(String jid) {
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    private int markRead(HttpExchange ex, Account a, JsonObject body) throws IOException {
        Chat chat = a.chats.get(str(body, "jid"));
        if (chat == null) return respond(ex, 404, error("no such chat"));
        chat.unread = 0;
        JsonObject update = obj("type", "chats_update");
        JsonArray list = new JsonArray();
        list.add(entry(chat));
        update.add("chats", list);
        a.events.add(update);
        return respond(ex, 200, obj("status", "ok"));
    }

    // --- SMS registration ---

    private int requestCode(HttpExchange ex, JsonObject body) throws IOException {
        String cc = str(body, "cc");
        String in = str(body, "in");
        if (cc == null || in == null) return respond(ex, 400, error("cc and in are required"));
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(cc + in, code);
        log.println("[sms] to +" + cc + " " + in + ": your code is " + code);
        return respond(ex, 200, obj("status", "sent"));
    }

    private int register(HttpExchange ex, JsonObject body) throws IOException {
        String number = str(body, "cc") + str(body, "in");
        String code = str(body, "code");
        if (code == null || !code.equals(smsCodes.get(number))) {
            JsonObject refusal = obj("status", "fail");
            refusal.addProperty("reason", "wrong code");
            return respond(ex, 403, refusal);
        }
        smsCodes.remove(number);
        String token = String.format("%016x%016x", random.nextLong(), random.nextLong());
        tokens.put(number, token);
        // The number's own account (its device ID is the number) is logged in from now on.
        Account a = accounts.computeIfAbsent(number, this::newAccount);
        synchronized (lock) {
            a.paired = true;
        }
        log.println("[bridge] number " + number + " registered");
        JsonObject reply = obj("status", "ok");
        reply.addProperty("token", token);
        return respond(ex, 200, reply);
    }

    // --- helpers ---

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject error(String reason) {
        return obj("error", reason);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull() || e.getAsString().isEmpty()) ? null : e.getAsString();
    }

    private static void putIfSet(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
    }

    private static int respond(HttpExchange ex, int code, JsonObject json) throws IOException {
        return respond(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        return code;
    }
}
