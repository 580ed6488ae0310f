package javax.microedition.media.control;

/*
 * Stand-in: JSR-135's RecordControl, which no served package carries (MicroEmulator has only
 * MIDP 2.0's media subset). The build compiles against it; the MIDlet jar does not carry it, a
 * handset with JSR-135 has its own.
 */

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
