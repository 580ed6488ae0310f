package bridge;

/*
 * Starts the stand-ins in stubs/ on loopback (the HTTP bridge and the socket server) and then the
 * MIDlet in MicroEmulator's window, with bridge.url, bridge.host and bridge.port pointing at them.
 * Options: --port N (bridge, default 8080), --socket-port N (default 5222), --seed FILE (default
 * stubs/seed.json), --pair-delay SECONDS (default 5).
 */

import java.nio.file.Path;

public class RunAll {
    public static void main(String[] args) throws Exception {
        int port = 8080;
        int socketPort = 5222;
        Path seed = Path.of("stubs", "seed.json");
        long pairDelayMs = 5000;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--socket-port" -> socketPort = Integer.parseInt(args[i + 1]);
                case "--seed" -> seed = Path.of(args[i + 1]);
                case "--pair-delay" -> pairDelayMs = (long) (Double.parseDouble(args[i + 1]) * 1000);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        BridgeServer bridge = new BridgeServer(port, seed, pairDelayMs, System.out);
        CallServer calls = new CallServer(socketPort, bridge, System.out);
        System.setProperty("bridge.url", bridge.baseUrl());
        System.setProperty("bridge.host", "127.0.0.1");
        System.setProperty("bridge.port", String.valueOf(calls.port()));
        // bridge/device.xml: a 320x240 screen like the BlackBerry handsets the MIDlet was written for.
        org.microemu.app.Main.main(new String[] {"--device", "bridge/device.xml",
                "--appclassloader", "system", "com.lanvedor.WhatsAppMIDlet"});
    }
}
