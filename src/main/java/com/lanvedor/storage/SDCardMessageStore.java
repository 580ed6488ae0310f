package com.lanvedor.storage;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.protocol.Jid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Gestiona el historial de mensajes de cada chat en un RecordStore (RMS) propio.
 */
public class SDCardMessageStore {

    /**
     * Each chat has its own record store, named by getRmsName. Records are kept in the order they
     * were written.
     */
    private static SDCardMessageStore instance;
    private static final String RMS_PREFIX = "wa_c_";

    private SDCardMessageStore() {}

    public static synchronized SDCardMessageStore getInstance() {
        if (instance == null) {
            instance = new SDCardMessageStore();
        }
        return instance;
    }

    /**
     * Guarda un único mensaje al final del historial del chat.
     * Se ejecuta en un hilo aparte.
     */
    public void appendMessage(final ChatMessage msg) {
        if (msg == null || msg.getRemoteJid() == null) return;
        
        // Every call starts its own thread, so this method returns before the record exists. A
        // loadMessages call made right after it may not see the new record.
        new Thread(new Runnable() {
            public void run() {
                // One write to the chat stores at a time, as in saveMessages.
                synchronized (SDCardMessageStore.this) {
                    String rmsName = getRmsName(msg.getRemoteJid());
                    RecordStore rs = null;
                    try {
                        rs = RecordStore.openRecordStore(rmsName, true);
                    
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                    
                        // The field order must match loadMessages. Null strings are written as "", and
                        // loadMessages treats "" as absent.
                        dos.writeUTF(msg.getId() != null ? msg.getId() : "");
                        dos.writeUTF(msg.getRemoteJid().getRawString());
                        dos.writeUTF(msg.getText() != null ? msg.getText() : "");
                        dos.writeLong(msg.getTimestamp());
                        dos.writeBoolean(msg.isFromMe());
                    
                        // Persistir el estado de Citas/Replies
                        dos.writeUTF(msg.getQuotedId() != null ? msg.getQuotedId() : "");
                        dos.writeUTF(msg.getQuotedText() != null ? msg.getQuotedText() : "");
                        dos.writeUTF(msg.getQuotedSender() != null ? msg.getQuotedSender() : "");
                        dos.writeUTF(msg.getParticipant() != null ? msg.getParticipant() : "");
                        dos.writeUTF(msg.getSenderName() != null ? msg.getSenderName() : "");
                        dos.flush();
                    
                        byte[] data = baos.toByteArray();
                        rs.addRecord(data, 0, data.length);
                    
                    } catch (Throwable t) {
                    } finally {
                        if (rs != null) {
                            try { rs.closeRecordStore(); } catch (Exception e) {}
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sobrescribe el historial completo de mensajes de un chat específico.
     * Se ejecuta en un hilo aparte.
     */
    public void saveMessages(final Jid jid, final Vector messages) {
        if (jid == null || messages == null) return;
        
        new Thread(new Runnable() {
            public void run() {
                // Writes to the chat stores run one at a time, and never during loadMessages, so no
                // other thread has the store open when it is deleted here.
                synchronized (SDCardMessageStore.this) {
                    String rmsName = getRmsName(jid);
                    RecordStore rs = null;
                    try {
                        try {
                            // Deleting first restarts record IDs at 1 and removes old entries. A
                            // missing store throws here, which is ignored.
                            RecordStore.deleteRecordStore(rmsName);
                        } catch (Throwable t) {}
                    
                        rs = RecordStore.openRecordStore(rmsName, true);
                        // The Vector is read on the background thread without a lock, after the caller
                        // has already returned.
                        for (int i = 0; i < messages.size(); i++) {
                            ChatMessage msg = (ChatMessage) messages.elementAt(i);
                        
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                        
                            // ID (como string)
                            dos.writeUTF(msg.getId() != null ? msg.getId() : "");
                            // Remote JID
                            dos.writeUTF(msg.getRemoteJid().getRawString());
                            // Text
                            dos.writeUTF(msg.getText() != null ? msg.getText() : "");
                            // Timestamp
                            dos.writeLong(msg.getTimestamp());
                            // isFromMe
                            dos.writeBoolean(msg.isFromMe());
                        
                            // Persistir el estado de Citas/Replies
                            dos.writeUTF(msg.getQuotedId() != null ? msg.getQuotedId() : "");
                            dos.writeUTF(msg.getQuotedText() != null ? msg.getQuotedText() : "");
                            dos.writeUTF(msg.getQuotedSender() != null ? msg.getQuotedSender() : "");
                            dos.writeUTF(msg.getParticipant() != null ? msg.getParticipant() : "");
                            dos.writeUTF(msg.getSenderName() != null ? msg.getSenderName() : "");
                            dos.flush();
                        
                            byte[] data = baos.toByteArray();
                            rs.addRecord(data, 0, data.length);
                        }
                    } catch (Throwable t) {
                    } finally {
                        if (rs != null) {
                            try { rs.closeRecordStore(); } catch (Exception e) {}
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Recupera el historial completo de mensajes guardado para un chat específico.
     */
    public synchronized Vector loadMessages(Jid jid) {
        Vector msgs = new Vector();
        if (jid == null) return msgs;
        
        String rmsName = getRmsName(jid);
        RecordStore rs = null;
        try {
            // The store is not created here. A missing store throws, and the method returns an
            // empty Vector.
            rs = RecordStore.openRecordStore(rmsName, false);
            if (rs != null) {
                int numRecords = rs.getNumRecords();
                // This class only appends records or recreates the whole store, so record IDs run
                // from 1 to numRecords.
                for (int i = 1; i <= numRecords; i++) {
                    // Un registro ilegible se omite sin abortar la carga
                    try {
                        byte[] data = rs.getRecord(i);
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        
                        String id = dis.readUTF();
                        String jidRaw = dis.readUTF();
                        String text = dis.readUTF();
                        long timestamp = dis.readLong();
                        boolean isFromMe = dis.readBoolean();
                        
                        ChatMessage msg = new ChatMessage(id, Jid.of(jidRaw), text, timestamp, isFromMe);
                        
                        // Leer datos de Citas si están presentes en el registro (retrocompatibilidad opcional)
                        if (dis.available() > 0) {
                            // The three quote fields are read together, so any record containing
                            // them holds all three.
                            String quotedId = dis.readUTF();
                            String quotedText = dis.readUTF();
                            String quotedSender = dis.readUTF();
                            // A quote is applied only when its text is non-empty. An empty text
                            // leaves the message unquoted even if it has an ID.
                            if (quotedText != null && quotedText.length() > 0) {
                                msg.setQuotedId(quotedId);
                                msg.setQuotedText(quotedText);
                                msg.setQuotedSender(quotedSender);
                            }
                            // The participant and sender name form a second optional group that
                            // follows the quote fields.
                            if (dis.available() > 0) {
                                String participant = dis.readUTF();
                                String senderName = dis.readUTF();
                                if (participant != null && participant.length() > 0) msg.setParticipant(participant);
                                if (senderName != null && senderName.length() > 0) msg.setSenderName(senderName);
                            }
                        }
                        msgs.addElement(msg);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) {
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        return msgs;
    }

    /**
     * Nombre del RecordStore de un chat: prefijo + usuario (máx. 20 caracteres), con '+' y '@' cambiados por '_'
     */
    private String getRmsName(Jid jid) {
        String user = jid.getUser();
        // The user is cut to 20 characters before the characters are replaced. Users that share
        // their first 20 characters map to the same store. A user "+123" gives "wa_c__123".
        if (user.length() > 20) user = user.substring(0, 20);
        return (RMS_PREFIX + user).replace('+', '_').replace('@', '_');
    }
}
