package javax.microedition.media;

/*
 * Stand-in for the handset's microphone and speaker. It takes the place of MicroEmulator's
 * Manager (which has no capture and plays no AMR) on the class path of the run and the tests,
 * ahead of the emulator's jar, with only what the MIDlet calls:
 * - createPlayer("capture://audio...") takes a moment to open the microphone, as a handset does,
 *   and records for as long as the user records: commit writes an AMR file, the "#!AMR\n" header
 *   and one 12.2 kbit/s frame (of silence) per 20 ms that passed. It prints when the microphone
 *   goes on (start) and off (close);
 * - createPlayer(stream, type) takes the whole stream and, having no speaker, prints one line
 *   with the type and byte count when started;
 * - playTone returns: there is no tone generator here.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

public final class Manager {
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    // Frame type 7 (12.2 kbit/s) has a one-byte header and 31 bytes of speech bits.
    private static final int AMR_FRAME_BYTES = 32;
    private static final int AMR_FRAME_MS = 20;
    private static final int MICROPHONE_OPEN_MS = 100;

    private Manager() {}

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://audio")) {
            throw new MediaException("No player for " + locator);
        }
        try {
            Thread.sleep(MICROPHONE_OPEN_MS);
        } catch (InterruptedException e) {
            throw new MediaException("interrupted");
        }
        return new StandInPlayer("audio/amr", null);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new StandInPlayer(type, stream.readAllBytes());
    }

    public static void playTone(int note, int duration, int volume) throws MediaException {
    }

    /** A microphone player (audio == null) that is its own RecordControl, or a speaker player. */
    private static final class StandInPlayer implements Player, RecordControl {
        private final String type;
        private final byte[] audio;
        private int state = UNREALIZED;
        private OutputStream recordStream;
        private long recordStart;

        StandInPlayer(String type, byte[] audio) {
            this.type = type;
            this.audio = audio;
        }

        public Control getControl(String name) {
            boolean record = "RecordControl".equals(name) || RecordControl.class.getName().equals(name);
            return record && audio == null ? this : null;
        }

        public Control[] getControls() {
            return audio == null ? new Control[] {this} : new Control[0];
        }

        public void setRecordStream(OutputStream stream) { recordStream = stream; }

        public void startRecord() { recordStart = System.currentTimeMillis(); }

        public void commit() throws IOException {
            if (recordStream == null || recordStart == 0) return;
            long frames = (System.currentTimeMillis() - recordStart) / AMR_FRAME_MS;
            recordStream.write(AMR_HEADER);
            byte[] frame = new byte[AMR_FRAME_BYTES];
            frame[0] = 0x3C;
            for (long i = 0; i < frames; i++) recordStream.write(frame);
            recordStream.flush();
            recordStart = 0;
        }

        public void realize() { if (state < REALIZED) state = REALIZED; }

        public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }

        public void start() {
            state = STARTED;
            if (audio != null) System.out.println("[speaker] playing " + type + ", " + audio.length + " bytes");
            else System.out.println("[microphone] on");
        }

        public void stop() { if (state == STARTED) state = PREFETCHED; }

        public void deallocate() {}

        public void close() {
            if (audio == null && state != CLOSED) System.out.println("[microphone] off");
            state = CLOSED;
        }

        public long setMediaTime(long now) { return 0; }

        public long getMediaTime() { return TIME_UNKNOWN; }

        public int getState() { return state; }

        public long getDuration() { return TIME_UNKNOWN; }

        public String getContentType() { return type; }

        public void setLoopCount(int count) {}

        public void addPlayerListener(PlayerListener listener) {}

        public void removePlayerListener(PlayerListener listener) {}
    }
}
