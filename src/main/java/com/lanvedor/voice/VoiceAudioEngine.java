package com.lanvedor.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * J2ME voice and audio engine.
 * Manages microphone capture, recording into memory, and playback
 * of audio buffers.
 */
public class VoiceAudioEngine {
    private static VoiceAudioEngine instance;
    private Player recordPlayer;
    private RecordControl recordControl;
    private ByteArrayOutputStream recordStream;
    private Player audioPlayer;
    private volatile boolean recording;
    // The last recording thread started. Each new one waits for it, so starts and stops run in
    // the order they were called and never touch each other's player.
    private Thread recordThread;

    public interface RecordListener {
        void onRecordFinished(byte[] audioData);
        void onRecordError(String error);
    }

    private VoiceAudioEngine() {
        recording = false;
    }

    public static synchronized VoiceAudioEngine getInstance() {
        if (instance == null) instance = new VoiceAudioEngine();
        return instance;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Start recording microphone audio.
     */
    public synchronized void startRecording(final RecordListener listener) {
        if (recording) return;
        recording = true;

        final Thread previous = recordThread;
        recordThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (previous != null) previous.join();
                    String recordUrl = "capture://audio";
                    // Try AMR encoding first, fall back to the default capture format
                    try {
                        recordPlayer = Manager.createPlayer(recordUrl + "?encoding=audio/amr");
                    } catch (Exception e) {
                        recordPlayer = Manager.createPlayer(recordUrl);
                    }
                    recordPlayer.realize();
                    
                    recordControl = (RecordControl) recordPlayer.getControl("RecordControl");
                    if (recordControl == null) {
                        recordControl = (RecordControl) recordPlayer.getControl("javax.microedition.media.control.RecordControl");
                    }
                    
                    recordStream = new ByteArrayOutputStream();
                    recordControl.setRecordStream(recordStream);
                    recordControl.startRecord();
                    recordPlayer.start();
                } catch (Exception e) {
                    recording = false;
                    // The capture player is closed so the microphone is not held.
                    if (recordPlayer != null) {
                        try { recordPlayer.close(); } catch (Exception ex) {}
                        recordPlayer = null;
                    }
                    if (listener != null) {
                        listener.onRecordError("Record failed: " + e.getMessage());
                    }
                }
            }
        });
        recordThread.start();
    }

    /**
     * Stop recording and return captured audio bytes.
     */
    public synchronized void stopRecording(final RecordListener listener) {
        if (!recording) return;
        recording = false;

        final Thread previous = recordThread;
        recordThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (previous != null) previous.join();
                    if (recordControl != null) {
                        recordControl.commit();
                    }
                    if (recordPlayer != null) {
                        recordPlayer.stop();
                        recordPlayer.close();
                    }

                    byte[] data = (recordStream != null) ? recordStream.toByteArray() : new byte[0];
                    if (listener != null) {
                        listener.onRecordFinished(data);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onRecordError("Stop record failed: " + e.getMessage());
                    }
                } finally {
                    recordPlayer = null;
                    recordControl = null;
                    recordStream = null;
                }
            }
        });
        recordThread.start();
    }

    /**
     * Play an in-memory audio buffer.
     */
    public synchronized void playAudio(final byte[] audioData, final String mimeType) {
        if (audioData == null || audioData.length == 0) return;

        new Thread(new Runnable() {
            public void run() {
                // One playback thread at a time sets up its player, so none replaces another's
                // player before stopAudio has closed it.
                synchronized (VoiceAudioEngine.this) {
                    try {
                        stopAudio();
                        String type = (mimeType != null) ? mimeType : "audio/amr";
                        audioPlayer = Manager.createPlayer(new ByteArrayInputStream(audioData), type);
                        audioPlayer.realize();
                        audioPlayer.prefetch();
                        audioPlayer.start();
                    } catch (Exception e) {
                        // Retry as audio/x-wav if the first type fails, once the failed player
                        // is closed
                        stopAudio();
                        try {
                            audioPlayer = Manager.createPlayer(new ByteArrayInputStream(audioData), "audio/x-wav");
                            audioPlayer.start();
                        } catch (Exception ex) {
                            // Silently fail if format unsupported
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Stop active audio playback.
     */
    public synchronized void stopAudio() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.close();
            }
        } catch (Exception e) {}
        audioPlayer = null;
    }

    /**
     * Plays a short two-note call ring tone.
     */
    public static void playCallRingTone() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // MIDI notes 60 and 64, 400 ms each
                    Manager.playTone(60, 400, 100);
                    Thread.sleep(150);
                    Manager.playTone(64, 400, 100);
                } catch (Exception e) {}
            }
        }).start();
    }
}
