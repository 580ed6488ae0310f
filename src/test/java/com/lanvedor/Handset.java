package com.lanvedor;

import bridge.BridgeServer;
import bridge.CallServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.ui.ChatListCanvas;
import com.lanvedor.ui.QRCodeScreen;
import com.lanvedor.ui.RegistrationScreen;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless mode, driven as a user drives it (commands and keys),
 * against the stand-ins in stubs/ started on a free loopback port.
 */
final class Handset {
    static BridgeServer bridge;
    static CallServer calls;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final PrintStream stdout = System.out;
    // What the stand-ins and the MIDlet print, kept for the test and passed on to the output.
    static final PrintStream log = new PrintStream(new OutputStream() {
        public void write(int b) {
            console.write(b);
            stdout.write(b);
        }

        public void write(byte[] b, int off, int len) {
            console.write(b, off, len);
            stdout.write(b, off, len);
        }
    }, true, StandardCharsets.UTF_8);

    static {
        System.setOut(log);
    }

    private static final HttpClient http = HttpClient.newHttpClient();

    private Handset() {}

    /** Bridge and socket stand-ins on free ports, and the bridge properties pointing at them. */
    static void startStandIns(long pairDelayMs) throws IOException {
        bridge = new BridgeServer(0, Path.of("stubs", "seed.json"), pairDelayMs, log);
        calls = new CallServer(0, bridge, log);
        System.setProperty("bridge.url", bridge.baseUrl());
        System.setProperty("bridge.host", "127.0.0.1");
        System.setProperty("bridge.port", String.valueOf(calls.port()));
    }

    static void stopStandIns() {
        if (calls != null) calls.stop();
        if (bridge != null) bridge.stop();
    }

    /** A loopback port with nothing listening on it. */
    static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void launch(String... options) {
        List<String> args = new ArrayList<>(Arrays.asList("--device", "bridge/device.xml", "--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add(WhatsAppMIDlet.class.getName());
        Headless.main(args.toArray(new String[0]));
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof WhatsAppMIDlet && current() != null);
    }

    /** A fresh stand-in with no pairing delay, and the MIDlet paired to it on its chat list. */
    static void launchPaired() throws IOException {
        startStandIns(0);
        launch();
        awaitScreen(ChatListCanvas.class);
        await("the seed's chats", () -> ChatStore.getInstance().getContacts().size() == 3);
        // The chat list's own fetch replaces the whole list when it lands.
        await("the chat list's fetch", () -> console().contains("/chats?") && !running(BaileysBridgeClient.class, "fetchChats"));
    }

    /** The MIDlet registered by SMS as 55 + phone (its device ID that number), on its chat list. */
    static void launchRegistered(String phone) throws Exception {
        startStandIns(600_000);
        launch();
        awaitScreen(QRCodeScreen.class);
        AccountStore.getInstance().setDeviceId("55" + phone);
        command("Registrar por SMS");
        // A poll already under way may still see the account open once it is registered.
        await("the QR polling to end", () -> !running(QRCodeScreen.class));
        RegistrationScreen form = awaitScreen(RegistrationScreen.class);
        ((TextField) form.get(2)).setString(phone);
        command("Pedir Código");
        ((TextField) form.get(3)).setString(smsCode("+55 " + phone));
        command("Verificar");
        awaitScreen(ChatListCanvas.class);
        await("the socket login", () -> console().contains("[socket] 55" + phone + " logged in"));
    }

    /** Whether some thread is inside that class's run(). */
    static boolean running(Class<? extends Runnable> type) {
        return running(type, "run");
    }

    /** Whether some thread is inside that method of that class. */
    static boolean running(Class<?> type, String method) {
        return threads(type, method) > 0;
    }

    /** How many threads are inside that method of that class. */
    static long threads(Class<?> type, String method) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().equals(type.getName()) && f.getMethodName().equals(method))).count();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static <T extends Displayable> T awaitScreen(Class<T> type) {
        await(type.getSimpleName() + " on screen", () -> type.isInstance(current()));
        return type.cast(current());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, Check condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(50);
        }
    }

    private static boolean holds(Check condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses the command with that label on the current screen, as its soft key would. */
    static void command(String label) {
        Displayable screen = current();
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(screen)) {
                if (label.equals(((Command) c).getLabel())) {
                    access().commandAction((Command) c, screen);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Presses the key for a game action (Canvas.UP, DOWN, FIRE...) on the current canvas. */
    static void key(int gameAction) {
        int code = ((Canvas) current()).getKeyCode(gameAction);
        access().keyPressed(code);
        access().keyReleased(code);
        // Key events queue on the display's event thread; this waits until they have run.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        await("the key handled", () -> handled.getCount() == 0);
    }

    /** Everything the stand-ins printed so far. */
    static String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /** The SMS code the stand-in printed for "+cc phone", as a user reads it off its console. */
    static String smsCode(String number) {
        String line = number + ": your code is ";
        await("the SMS code", () -> console().contains(line));
        int at = console().lastIndexOf(line) + line.length();
        return console().substring(at, at + 6);
    }

    /** Registers a number with the stand-in by SMS, as another handset would, and gives its token. */
    static String register(String cc, String phone) throws Exception {
        call("POST", "/v2/code", "{\"cc\":\"" + cc + "\",\"in\":\"" + phone + "\"}");
        String code = smsCode("+" + cc + " " + phone);
        return call("POST", "/v2/register", "{\"cc\":\"" + cc + "\",\"in\":\"" + phone + "\",\"code\":\"" + code + "\"}")
                .get("token").getAsString();
    }

    /** A bridge request made by another device, or to read what the bridge holds. */
    static JsonObject call(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(bridge.baseUrl() + path));
        req.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject json = res.body().startsWith("{") ? JsonParser.parseString(res.body()).getAsJsonObject() : new JsonObject();
        json.addProperty("httpStatus", res.statusCode());
        return json;
    }
}
