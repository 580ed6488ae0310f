package com.lanvedor.net;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.storage.AccountStore;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.storage.SDCardMessageStore;
import com.lanvedor.util.SimpleJson;
import com.lanvedor.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Client for the bridge HTTP API under baseUrl/api/device/<deviceId>/. Every public call except
 * markChatRead blocks its caller for the full round trip.
 */
public class BaileysBridgeClient implements Runnable {
    
    private static BaileysBridgeClient instance;
    
    private volatile boolean running = false;
    private volatile Thread syncThread;
    
    private MessageListener listener;
    public static final String BROWSER_UA = "Mozilla/5.0 (BlackBerry; U; BlackBerry 9000; en) AppleWebKit/534.11";
    
    public interface MessageListener {
        void onNewMessage(ChatMessage msg);
        void onCallReceived(String from, String callId);
        void onSessionDisconnected();
    }
    
    private BaileysBridgeClient() {
    }
    
    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized BaileysBridgeClient getInstance() {
        if (instance == null) instance = new BaileysBridgeClient();
        return instance;
    }
    
    /**
     * The listener may be null, and every callback site checks for that. Callbacks arrive on the
     * sync thread or on the thread of whoever called the fetch method.
     */
    public void setMessageListener(MessageListener l) {
        this.listener = l;
    }
    
    /**
     * Does nothing if sync is already running, so only one loop is started per start call. The
     * loop runs at minimum priority.
     */
    public synchronized void startBackgroundSync() {
        if (!running) {
            running = true;
            syncThread = new Thread(this);
            syncThread.setPriority(Thread.MIN_PRIORITY);
            syncThread.start();
        }
    }
    
    public synchronized void stopBackgroundSync() {
        // The flag is cleared before the interrupt, so a thread woken from sleep sees running
        // false and exits. Clearing syncThread lets startBackgroundSync create a new thread, and
        // a thread that is no longer syncThread exits after its request even if sync restarted.
        running = false;
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
    }
    
    /**
     * Returns "disconnected", the server's status string, or "unknown".
     */
    public String checkStatus() {
        AccountStore account = AccountStore.getInstance();
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/status";
        System.out.println(">>> [STATUS CHECK] URL: " + urlStr);
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = NetworkUtil.openAndConnect(urlStr, "GET", BROWSER_UA);
            int code = conn.getResponseCode();
            System.out.println(">>> [STATUS CHECK] Code: " + code);
            if (code == 200) {
                in = conn.openInputStream();
                Object node = SimpleJson.parse(readStreamToString(in));
                if (node instanceof SimpleJson.JsonObject) {
                    SimpleJson.JsonObject obj = (SimpleJson.JsonObject) node;
                    String status = obj.getString("status");
                    boolean hasQr = obj.getBoolean("has_qr", false);
                    // has_qr wins over any status value. The statuses qr, close, logged_out and
                    // disconnected all collapse to "disconnected". A missing status gives
                    // "unknown".
                    if (hasQr || "qr".equals(status) || "close".equals(status) ||
                        "logged_out".equals(status) || "disconnected".equals(status)) {
                        return "disconnected";
                    }
                    return (status != null) ? status : "unknown";
                }
            } else if (code == 404 || code == 401 || code == 403) {
                return "disconnected";
            }
        } catch (Exception e) {
            System.out.println(">>> [STATUS CHECK EXCEPTION]: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
        // Non-object JSON, other HTTP codes and exceptions all end here as "unknown". The sync
        // loop does not treat "unknown" as a lost session.
        return "unknown";
    }
    
    /**
     * Loads up to 50 chats. Returns true only when the list was parsed and stored.
     */
    public boolean fetchChats() {
        AccountStore account = AccountStore.getInstance();
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/chats?limit=50";
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = NetworkUtil.openAndConnect(urlStr, "GET", BROWSER_UA);
            if (conn.getResponseCode() == 200) {
                in = conn.openInputStream();
                Object node = SimpleJson.parse(readStreamToString(in));
                if (!(node instanceof SimpleJson.JsonObject)) return false;
                SimpleJson.JsonArray chatsArray = ((SimpleJson.JsonObject) node).getArray("chats");
                if (chatsArray == null) return false;
                
                int count = chatsArray.size();
                Vector chatsList = new Vector();
                
                // Entries that are not objects, or have no JID, are skipped without failing the
                // page.
                for (int i = 0; i < count; i++) {
                    SimpleJson.JsonObject chatObj = chatsArray.getObject(i);
                    if (chatObj == null) continue;
                    
                    String jidStr = chatObj.getString("jid");
                    String nameStr = chatObj.getString("name");
                    String lastMsgStr = chatObj.getString("lastMessage");
                    int unreadCount = chatObj.getInt("unread", 0);
                    
                    if (jidStr != null && jidStr.length() > 0) {
                        // Here an empty name also falls back to the JID. The sync handlers only
                        // fall back on null, so they keep an empty name.
                        Contact contact = new Contact(Jid.of(jidStr), (nameStr != null && nameStr.length() > 0) ? nameStr : jidStr, "");
                        if (lastMsgStr != null && lastMsgStr.length() > 0) {
                            contact.setStatusText(lastMsgStr);
                        }
                        // A chat that is currently open always gets an unread count of 0, whatever
                        // the server reports.
                        if (ChatStore.getInstance().isConversationActive(Jid.of(jidStr))) {
                            contact.setUnreadCount(0);
                        } else {
                            contact.setUnreadCount(unreadCount);
                        }
                        chatsList.addElement(contact);
                    }
                }
                
                // The whole list is handed over in one call. The sync handlers add contacts one at
                // a time instead.
                ChatStore.getInstance().setContacts(chatsList);
                // A null message is the generic "refresh" signal, so every listener must accept
                // null in onNewMessage.
                if (listener != null) listener.onNewMessage(null);
                return true;
            }
        } catch (Exception e) {
            // Erro silencioso
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
        return false;
    }
    
    /**
     * Returns null on any failure, or a possibly empty vector on success. Callers can tell "no
     * messages" from "request failed".
     */
    public Vector fetchMessages(String jid, int limit, long beforeTs) {
        if (jid == null || jid.length() == 0) return null;
        
        AccountStore account = AccountStore.getInstance();
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/messages?jid=" + escapeUrl(jid) + "&limit=" + limit;
        // before_ts is sent only when it is positive, so 0 asks for the latest page.
        if (beforeTs > 0) {
            urlStr += "&before_ts=" + beforeTs;
        }
        HttpConnection conn = null;
        InputStream in = null;
        
        try {
            conn = NetworkUtil.openAndConnect(urlStr, "GET", BROWSER_UA);
            if (conn.getResponseCode() == 200) {
                in = conn.openInputStream();
                Object node = SimpleJson.parse(readStreamToString(in));
                if (!(node instanceof SimpleJson.JsonObject)) return null;
                SimpleJson.JsonArray msgsArray = ((SimpleJson.JsonObject) node).getArray("messages");
                if (msgsArray == null) return null;
                
                int count = msgsArray.size();
                Vector messagesList = new Vector();
                
                for (int i = 0; i < count; i++) {
                    SimpleJson.JsonObject msgObj = msgsArray.getObject(i);
                    if (msgObj == null) continue;
                    
                    String idStr = msgObj.getString("id");
                    boolean isFromMe = msgObj.getBoolean("fromMe", false);
                    String msgText = msgObj.getString("text");
                    // A missing timestamp falls back to the device clock at parse time.
                    long ts = msgObj.getLong("timestamp", System.currentTimeMillis());
                    
                    // Messages with null or empty text are dropped entirely. An image is only kept
                    // if the server sends some text with it, such as "[Imagem]".
                    if (msgText != null && msgText.length() > 0) {
                        ChatMessage chatMsg = new ChatMessage(idStr, Jid.of(jid), msgText, ts, isFromMe);
                        
                        boolean hasImage = msgObj.getBoolean("hasImage", false);
                        // The literal text "[Imagem]" marks an image even when the hasImage flag
                        // is absent or false.
                        if (!hasImage && "[Imagem]".equals(msgText)) {
                            hasImage = true;
                        }
                        chatMsg.setHasImage(hasImage);
                        
                        String quotedId = msgObj.getString("quotedId");
                        String quotedText = msgObj.getString("quotedText");
                        String quotedSender = msgObj.getString("quotedSender");
                        // The quote fields are set only when quotedText is non-empty. quotedId and
                        // quotedSender may still be null then.
                        if (quotedText != null && quotedText.length() > 0) {
                            chatMsg.setQuotedId(quotedId);
                            chatMsg.setQuotedText(quotedText);
                            chatMsg.setQuotedSender(quotedSender);
                        }
                        
                        String participant = msgObj.getString("participant");
                        String senderName = msgObj.getString("senderName");
                        if (participant != null && participant.length() > 0) {
                            chatMsg.setParticipant(participant);
                        }
                        if (senderName != null && senderName.length() > 0) {
                            chatMsg.setSenderName(senderName);
                        }
                        
                        messagesList.addElement(chatMsg);
                    }
                }
                
                // A beforeTs of 0 or less means the newest page. It replaces the stored messages
                // for the chat and is also written to the SD card. A positive beforeTs is an older
                // page: it is only prepended in memory and never saved to the card.
                if (beforeTs <= 0) {
                    ChatStore.getInstance().setMessages(Jid.of(jid), messagesList);
                    // Salva também no cartão SD
                    SDCardMessageStore.getInstance().saveMessages(Jid.of(jid), messagesList);
                } else {
                    ChatStore.getInstance().prependOlderMessages(Jid.of(jid), messagesList);
                }
                if (listener != null) listener.onNewMessage(null);
                return messagesList;
            }
        } catch (Exception e) {
            // Erro silencioso
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
        return null;
    }
    
    public boolean fetchMessages(String contactJid) {
        // Loads the 15 newest messages. Returns false for a non-200 reply, bad JSON or any
        // exception.
        Vector msgs = fetchMessages(contactJid, 15, 0);
        return (msgs != null);
    }
    
    public boolean sendMessage(String recipientJid, String text) {
        return sendMessage(recipientJid, text, null);
    }
    
    /**
     * The quote fields are added only when quotedMsg is non-null.
     */
    public boolean sendMessage(String recipientJid, String text, ChatMessage quotedMsg) {
        AccountStore account = AccountStore.getInstance();
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/send";
        HttpConnection conn = null;
        OutputStream out = null;
        try {
            // openHttp is used instead of openAndConnect because MIDP only allows the method and
            // headers to be set before the output stream is opened.
            conn = NetworkUtil.openHttp(urlStr);
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            
            StringBuffer bodyBuffer = new StringBuffer();
            bodyBuffer.append("{\"to\":\"");
            bodyBuffer.append(escapeJson(recipientJid));
            bodyBuffer.append("\",\"text\":\"");
            bodyBuffer.append(escapeJson(text));
            bodyBuffer.append("\"");
            
            if (quotedMsg != null) {
                if (quotedMsg.getId() != null) {
                    bodyBuffer.append(",\"quoted_id\":\"").append(escapeJson(quotedMsg.getId())).append("\"");
                }
                if (quotedMsg.getText() != null) {
                    bodyBuffer.append(",\"quoted_text\":\"").append(escapeJson(quotedMsg.getText())).append("\"");
                }
                // quoted_from_me is sent whenever a quote is present, even if both id and text are
                // null.
                bodyBuffer.append(",\"quoted_from_me\":").append(quotedMsg.isFromMe() ? "true" : "false");
                
                // Enviar o JID do participante citado, ou o da conversa como alternativa
                String partId = quotedMsg.getParticipant();
                if ((partId == null || partId.length() == 0) && quotedMsg.getRemoteJid() != null) {
                    partId = quotedMsg.getRemoteJid().getRawString();
                }
                if (partId != null && partId.length() > 0) {
                    bodyBuffer.append(",\"quoted_participant\":\"").append(escapeJson(partId)).append("\"");
                }

                // Enviar o nome do remetente com fallback de telefone formatado
                String sName = "";
                // Name priority is: "Você" for own messages, then senderName, then the formatted
                // participant, then the quoted message's quotedSender.
                if (quotedMsg.isFromMe()) {
                    sName = "Você";
                } else if (quotedMsg.getSenderName() != null && quotedMsg.getSenderName().length() > 0) {
                    sName = quotedMsg.getSenderName();
                } else if (quotedMsg.getParticipant() != null) {
                    sName = StringUtil.formatPhoneNumber(quotedMsg.getParticipant());
                }
                if (sName == null || sName.length() == 0) {
                    sName = quotedMsg.getQuotedSender();
                }
                // Every candidate, including "Você" and plain names, passes through
                // formatPhoneNumber again. A null or empty result leaves quoted_sender out.
                String formattedSName = StringUtil.formatPhoneNumber(sName);
                if (formattedSName != null && formattedSName.length() > 0) {
                    bodyBuffer.append(",\"quoted_sender\":\"").append(escapeJson(formattedSName)).append("\"");
                }
            }
            bodyBuffer.append("}");
            
            String body = bodyBuffer.toString();
            byte[] bytes;
            // If the platform rejects the "UTF-8" name, the platform's default encoding is used
            // instead.
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = body.getBytes();
            }
            out = conn.openOutputStream();
            out.write(bytes);
            out.flush();
            
            // Only 200 counts as sent. Any other code or exception returns false.
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) { try { out.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
    }

    public boolean sendAudio(String recipientJid, byte[] audioData) {
        // Null or empty audio returns false without any network call.
        if (audioData == null || audioData.length == 0) return false;
        AccountStore account = AccountStore.getInstance();
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/send_audio";
        HttpConnection conn = null;
        OutputStream out = null;
        try {
            conn = NetworkUtil.openHttp(urlStr);
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/json");
            
            String b64 = com.lanvedor.util.Base64.encode(audioData);
            // Base64 output needs no JSON escaping. The bytes are labelled audio/amr, so callers
            // should pass AMR data.
            String payload = "{\"to\":\"" + recipientJid + "\",\"base64\":\"" + b64 + "\",\"mimetype\":\"audio/amr\"}";
            byte[] bytes = payload.getBytes();
            
            out = conn.openOutputStream();
            out.write(bytes);
            out.flush();
            
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) { try { out.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
    }

    /**
     * This is fire-and-forget: it returns at once and runs the POST on its own thread. Failures
     * are silently ignored, and the caller is never told the result.
     */
    public void markChatRead(final String jid) {
        if (jid == null || jid.length() == 0) return;
        new Thread(new Runnable() {
            public void run() {
                AccountStore account = AccountStore.getInstance();
                String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/mark_read";
                HttpConnection conn = null;
                OutputStream out = null;
                try {
                    conn = NetworkUtil.openHttp(urlStr);
                    conn.setRequestProperty("User-Agent", BROWSER_UA);
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("Content-Type", "application/json");
                    
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("{\"jid\":\"").append(jid).append("\"}");
                    
                    byte[] bodyBytes = buffer.toString().getBytes("UTF-8");
                    
                    out = conn.openOutputStream();
                    out.write(bodyBytes);
                    out.flush();
                    // Reading the response code makes the request complete. The code itself is
                    // discarded.
                    conn.getResponseCode();
                } catch (Exception ignored) {
                } finally {
                    if (out != null) { try { out.close(); } catch (Exception ignored){} }
                    if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
                }
            }
        }).start();
    }
    
    // Loop do Thread de Background (consulta /sync repetidamente)
    public void run() {
        long lastStatusCheck = System.currentTimeMillis();
        // The only pauses in this loop are the 2 s wait while unregistered and the 1.5 s wait
        // after an exception. Any HTTP reply, successful or not, leads straight into the next
        // request.
        while (running && syncThread == Thread.currentThread()) {
            AccountStore account = AccountStore.getInstance();
            // The running flag is read again on every pass, so an interrupt during this sleep ends
            // the loop quickly once running is false.
            if (!account.isRegistered()) {
                try { Thread.sleep(2000); } catch (Exception e) {}
                continue;
            }

            // Verificar o status de conexão a cada 25 segundos para captar mudanças (ex: desvinculação)
            long nowMs = System.currentTimeMillis();
            // The first status check runs about 25 s after the loop starts, because
            // lastStatusCheck begins at the start time rather than 0. When the status is
            // "disconnected", this pass skips /sync. The next pass syncs normally, because the
            // timer was just reset.
            if (nowMs - lastStatusCheck > 25000) {
                lastStatusCheck = nowMs;
                String status = checkStatus();
                if ("disconnected".equals(status)) {
                    if (listener != null) listener.onSessionDisconnected();
                    continue;
                }
            }

            String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/sync";
            HttpConnection conn = null;
            InputStream in = null;
            
            try {
                conn = NetworkUtil.openAndConnect(urlStr, "GET", BROWSER_UA);
                int code = conn.getResponseCode();
                
                if (code == 200) {
                    in = conn.openInputStream();
                    String body = readStreamToString(in);
                    
                    if (body != null && body.length() > 0) {
                        Object parsed = SimpleJson.parse(body);
                        if (parsed instanceof SimpleJson.JsonObject) {
                            SimpleJson.JsonObject resObj = (SimpleJson.JsonObject) parsed;
                            String type = resObj.getString("type");
                            
                            if ("snapshot".equals(type)) {
                                handleSnapshot(resObj);
                            } else if ("chats_update".equals(type)) {
                                handleChatsUpdate(resObj);
                            } else if ("message".equals(type)) {
                                handleSingleMessage(resObj);
                            } else if ("call".equals(type)) {
                                String from = resObj.getString("from");
                                String callId = resObj.getString("callId");
                                if (listener != null && from != null) {
                                    // A call is reported only when "from" is present. A missing
                                    // callId is passed as "" so the listener never gets null.
                                    listener.onCallReceived(from, callId != null ? callId : "");
                                }
                            } else if ("connection".equals(type)) {
                                String status = resObj.getString("status");
                                boolean shouldReconnect = resObj.getBoolean("reconnect", true);
                                // The reconnect flag defaults to true, so a close event without it
                                // is ignored. Only a close that explicitly says reconnect false
                                // ends the session.
                                if ("close".equals(status) && !shouldReconnect) {
                                    if (listener != null) listener.onSessionDisconnected();
                                }
                            } else if ("qr".equals(type)) {
                                if (listener != null) listener.onSessionDisconnected();
                            }
                        }
                    }
                } else if (code == 401 || code == 403 || code == 404) {
                    // 401, 403 and 404 on /sync mean the device session is gone. Other codes are
                    // ignored without a wait.
                    if (listener != null) listener.onSessionDisconnected();
                }
            } catch (Exception e) {
                // Em caso de falha, pequena espera antes de tentar de novo
                try { Thread.sleep(1500); } catch (Exception ex) {}
            } finally {
                if (in != null) { try { in.close(); } catch (Exception ignored){} }
                if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
            }
        }
    }
    
    private void handleSnapshot(SimpleJson.JsonObject snapshot) {
        SimpleJson.JsonArray chatsArray = snapshot.getArray("chats");
        if (chatsArray != null) {
            for (int i = 0; i < chatsArray.size(); i++) {
                SimpleJson.JsonObject c = chatsArray.getObject(i);
                if (c == null) continue;
                String jidStr = c.getString("jid");
                String nameStr = c.getString("name");
                int unread = c.getInt("unread", 0);
                String lastMsgStr = c.getString("lastMessage");
                
                if (jidStr != null && jidStr.length() > 0) {
                    Contact contact = new Contact(Jid.of(jidStr), nameStr != null ? nameStr : jidStr, "");
                    if (ChatStore.getInstance().isConversationActive(Jid.of(jidStr))) {
                        contact.setUnreadCount(0);
                    } else {
                        contact.setUnreadCount(unread);
                    }
                    if (lastMsgStr != null && lastMsgStr.length() > 0) {
                        contact.setStatusText(lastMsgStr);
                    }
                    ChatStore.getInstance().addContact(contact);
                }
            }
        }
        // A snapshot always notifies the listener, even without a chats array. A chats_update
        // notifies only when the array is present.
        if (listener != null) listener.onNewMessage(null);
    }
    
    private void handleChatsUpdate(SimpleJson.JsonObject data) {
        SimpleJson.JsonArray chatsArray = data.getArray("chats");
        if (chatsArray != null) {
            for (int i = 0; i < chatsArray.size(); i++) {
                SimpleJson.JsonObject c = chatsArray.getObject(i);
                if (c == null) continue;
                String jidStr = c.getString("jid");
                String nameStr = c.getString("name");
                int unread = c.getInt("unread", 0);
                String lastMsgStr = c.getString("lastMessage");
                
                if (jidStr != null && jidStr.length() > 0) {
                    Contact contact = new Contact(Jid.of(jidStr), nameStr != null ? nameStr : jidStr, "");
                    if (lastMsgStr != null && lastMsgStr.length() > 0) {
                        contact.setStatusText(lastMsgStr);
                    }
                    if (ChatStore.getInstance().isConversationActive(Jid.of(jidStr))) {
                        contact.setUnreadCount(0);
                    } else {
                        contact.setUnreadCount(unread);
                    }
                    ChatStore.getInstance().addContact(contact);
                }
            }
            if (listener != null) listener.onNewMessage(null);
        }
    }
    
    private void handleSingleMessage(SimpleJson.JsonObject data) {
        String fromStr = data.getString("from");
        String msgText = data.getString("text");
        String msgId = data.getString("id");
        String nameStr = data.getString("name");
        boolean isFromMe = data.getBoolean("fromMe", false);
        long ts = data.getLong("timestamp", System.currentTimeMillis());
        
        if (fromStr != null && fromStr.length() > 0) {
            // Null text becomes "", so single sync messages are kept even without text.
            // fetchMessages drops those instead.
            if (msgText == null) msgText = "";
            // A missing id is built from the timestamp, for example ts 1234 gives "msg_1234". Two
            // id-less messages with the same timestamp therefore share one id.
            if (msgId == null) msgId = "msg_" + ts;
            
            ChatMessage msg = new ChatMessage(msgId, Jid.of(fromStr), msgText, ts, isFromMe);
            
            boolean hasImage = data.getBoolean("hasImage", false);
            if (!hasImage && "[Imagem]".equals(msgText)) {
                hasImage = true;
            }
            msg.setHasImage(hasImage);
            
            String quotedId = data.getString("quotedId");
            String quotedText = data.getString("quotedText");
            String quotedSender = data.getString("quotedSender");
            if (quotedText != null && quotedText.length() > 0) {
                msg.setQuotedId(quotedId);
                msg.setQuotedText(quotedText);
                msg.setQuotedSender(quotedSender);
            }
            
            String participant = data.getString("participant");
            String senderName = data.getString("senderName");
            if (participant != null && participant.length() > 0) {
                msg.setParticipant(participant);
            }
            if (senderName != null && senderName.length() > 0) {
                msg.setSenderName(senderName);
            }
            
            // The message is appended to the SD card only when the store accepts it, so a message
            // the store rejects is not written again. The contact is still bumped either way.
            if (ChatStore.getInstance().addMessage(msg)) {
                // Salva individualmente no cartão SD
                SDCardMessageStore.getInstance().appendMessage(msg);
            }
            ChatStore.getInstance().bumpContactToTop(Jid.of(fromStr), msgText);
            
            // Atualizar nome se este contato ainda não tiver um nome amigável
            if (nameStr != null && nameStr.length() > 0 && fromStr.indexOf("@g.us") == -1) {
                Contact contact = ChatStore.getInstance().getContact(Jid.of(fromStr));
                // Contact keeps its name in formatPhoneNumber form, so the bare number, and the
                // full JID that a nameless chat falls back to, are compared in that form too.
                if (contact != null && (contact.getName() == null || contact.getName().equals(StringUtil.formatPhoneNumber(contact.getJid().getUser()))
                        || contact.getName().equals(StringUtil.formatPhoneNumber(contact.getJid().getRawString())))) {
                    contact.setName(nameStr);
                }
            }
            
            if (listener != null) listener.onNewMessage(msg);
        }
    }
    
    // ==========================================
    // HELPERS
    // ==========================================
    
    public javax.microedition.lcdui.Image fetchImage(String msgId, int width) {
        if (msgId == null || msgId.length() == 0) return null;
        
        AccountStore account = AccountStore.getInstance();
        // Returns null for a non-200 reply, an empty body, or bytes the platform cannot decode as
        // an image.
        String urlStr = account.getBaseUrl() + "/api/device/" + account.getDeviceId() + "/media/" + escapeUrl(msgId) + "?w=" + width;
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = NetworkUtil.openAndConnect(urlStr, "GET", BROWSER_UA);
            if (conn.getResponseCode() == 200) {
                in = conn.openInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                byte[] imageData = bos.toByteArray();
                if (imageData != null && imageData.length > 0) {
                    return javax.microedition.lcdui.Image.createImage(imageData, 0, imageData.length);
                }
            }
        } catch (Exception e) {
            // Ignora
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored){} }
            if (conn != null) { try { conn.close(); } catch (Exception ignored){} }
        }
        return null;
    }
    
    /**
     * Reads the whole body into memory, decodes it as UTF-8 and then runs fixMojibake on it. The
     * platform default charset is the fallback.
     */
    private String readStreamToString(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        byte[] data = bos.toByteArray();
        try {
            String utf8 = new String(data, "UTF-8");
            return SimpleJson.fixMojibake(utf8);
        } catch (Exception e) {
            return SimpleJson.fixMojibake(new String(data));
        }
    }
    
    /**
     * Quote, backslash, \n and \r get their short escapes, and the other control characters, such
     * as a tab, a backslash-u escape. Null becomes "", so a missing recipient or text is sent as an
     * empty string.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c < 0x20) {
                String hex = Integer.toHexString(c);
                sb.append(hex.length() < 2 ? "\\u000" : "\\u00").append(hex);
            }
            else sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Only '@', ':' and space are encoded, for example "a b@c:d" becomes "a%20b%40c%3Ad". Null
     * becomes "".
     */
    private String escapeUrl(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '@') sb.append("%40");
            else if (c == ':') sb.append("%3A");
            else if (c == ' ') sb.append("%20");
            else sb.append(c);
        }
        return sb.toString();
    }
}
