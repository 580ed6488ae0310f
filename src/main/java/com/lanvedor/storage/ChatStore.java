package com.lanvedor.storage;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.protocol.Jid;
import com.lanvedor.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory storage for chats and contacts
 */
public class ChatStore {

    /**
     * Every public method locks the singleton. Contacts are matched either by the user part before
     * ':' or by full Jid equality.
     */
    private static ChatStore instance;
    // Map of normalized chat user to Vector of ChatMessages
    private Hashtable conversations;
    // Vector of Contacts sorted by recency
    private Vector contacts;

    /**
     * Set current active conversation JID (for in-chat auto read)
     */
    public synchronized void setActiveConversation(Jid jid) {
        // Opening a chat clears its unread count right away.
        this.activeConversationJid = jid;
        if (jid != null) {
            clearUnread(jid);
        }
    }

    /**
     * Check if chat with given JID is currently active
     */
    public synchronized boolean isConversationActive(Jid jid) {
        if (activeConversationJid == null || jid == null) return false;
        // A match on the normalized user lets device-suffixed JIDs such as "123:4" hit the chat
        // for "123".
        return normalizeUser(activeConversationJid.getUser()).equals(normalizeUser(jid.getUser())) || activeConversationJid.equals(jid);
    }

    /**
     * Clear unread count for given JID
     */
    public synchronized void clearUnread(Jid jid) {
        if (jid == null) return;
        String user = normalizeUser(jid.getUser());
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (normalizeUser(c.getJid().getUser()).equals(user) || c.getJid().equals(jid)) {
                c.setUnreadCount(0);
                return;
            }
        }
    }
    // Currently active conversation (for auto-clear unread)
    private Jid activeConversationJid;

    private ChatStore() {
        conversations = new Hashtable();
        contacts = new Vector();
    }

    public static synchronized ChatStore getInstance() {
        if (instance == null) {
            instance = new ChatStore();
        }
        return instance;
    }

    /**
     * Add or update a contact
     */
    public synchronized void addContact(Contact contact) {
        // Contacts without a Jid are ignored. A contact not already known is appended at the end,
        // not at the top.
        if (contact == null || contact.getJid() == null) return;
        
        String user = normalizeUser(contact.getJid().getUser());
        
        // Check if contact already exists
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (normalizeUser(c.getJid().getUser()).equals(user) || c.getJid().equals(contact.getJid())) {
                // Update existing name if new one is more descriptive
                if (contact.getName() != null && contact.getName().trim().length() > 0 && !contact.getName().equals(user)) {
                    String newName = contact.getName().trim();
                    String oldName = c.getName();
                    boolean oldIsBad = (oldName == null || oldName.trim().length() == 0 || StringUtil.isNumericOrPhone(oldName));
                    boolean newIsGood = !StringUtil.isNumericOrPhone(newName);
                    
                    if (newIsGood || oldIsBad) {
                        c.setName(newName);
                    }
                }
                if (contact.getStatusText() != null && contact.getStatusText().length() > 0) {
                    c.setStatusText(contact.getStatusText());
                }
                // Contador en cero si la conversación está abierta; si no, se toma el recibido
                if (isConversationActive(contact.getJid())) {
                    c.setUnreadCount(0);
                } else {
                    c.setUnreadCount(contact.getUnreadCount());
                }
                return;
            }
        }
        
        // Add new contact
        contacts.addElement(contact);
    }

    /**
     * Set all contacts at once
     */
    public synchronized void setContacts(Vector newContacts) {
        if (newContacts != null) {
            // The caller's Vector becomes the live list, not a copy. A null argument is ignored.
            contacts = newContacts;
        }
    }

    /**
     * Bump a contact to the top of the list with latest message preview
     */
    public synchronized void bumpContactToTop(Jid jid, String preview) {
        if (jid == null) return;
        String user = normalizeUser(jid.getUser());
        
        Contact foundContact = null;
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (normalizeUser(c.getJid().getUser()).equals(user) || c.getJid().equals(jid)) {
                foundContact = c;
                // The contact is removed so that reinserting it at index 0 leaves no duplicate. An
                // unknown Jid gets a new contact named after its user.
                contacts.removeElementAt(i);
                break;
            }
        }
        
        if (foundContact == null) {
            foundContact = new Contact(jid, user, "");
        }
        
        if (preview != null && preview.length() > 0) {
            foundContact.setStatusText(preview);
        }
        
        contacts.insertElementAt(foundContact, 0);
    }

    public synchronized Vector getContacts() {
        // Returns the live Vector, so callers see later changes made through this store.
        return contacts;
    }

    public synchronized Contact getContact(Jid jid) {
        if (jid == null) return null;
        String user = normalizeUser(jid.getUser());
        
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (normalizeUser(c.getJid().getUser()).equals(user) || c.getJid().equals(jid)) {
                return c;
            }
        }
        
        // If not found, create and register it
        Contact newContact = new Contact(jid, user, "");
        // As a side effect, looking up an unknown Jid registers it at the end of the list.
        contacts.addElement(newContact);
        return newContact;
    }

    /**
     * Replace all messages for a JID
     */
    public synchronized void setMessages(Jid jid, Vector msgList) {
        if (jid == null) return;
        String user = normalizeUser(jid.getUser());
        
        // Cargar citas existentes desde RMS o lista en memoria
        Vector existingMessages = (Vector) conversations.get(user);
        // An empty list in memory counts as missing, so storage is consulted.
        if (existingMessages == null || existingMessages.isEmpty()) {
            existingMessages = SDCardMessageStore.getInstance().loadMessages(jid);
        }
        
        // Unir citas de los mensajes previos a los mensajes nuevos por id o por contenido/timestamp
        if (existingMessages != null && msgList != null) {
            for (int i = 0; i < msgList.size(); i++) {
                ChatMessage serverMsg = (ChatMessage) msgList.elementAt(i);
                // Only messages without a quote take one over. A quote they already carry is never
                // replaced.
                if (!serverMsg.hasQuote()) {
                    // Buscar un mensaje existente con el mismo id, o mismo texto y timestamp muy cercano, que SI tenga cita
                    for (int j = 0; j < existingMessages.size(); j++) {
                        ChatMessage localMsg = (ChatMessage) existingMessages.elementAt(j);
                        if (localMsg.hasQuote()) {
                            boolean matchById = (serverMsg.getId() != null && serverMsg.getId().length() > 0 && serverMsg.getId().equals(localMsg.getId()));
                            // A content match needs the same direction, equal non-null text, and
                            // timestamps less than 25000 apart.
                            boolean matchByContent = (serverMsg.isFromMe() == localMsg.isFromMe() && 
                                                     serverMsg.getText() != null && serverMsg.getText().equals(localMsg.getText()) &&
                                                     Math.abs(serverMsg.getTimestamp() - localMsg.getTimestamp()) < 25000);
                            if (matchById || matchByContent) {
                                serverMsg.setQuotedId(localMsg.getQuotedId());
                                serverMsg.setQuotedText(localMsg.getQuotedText());
                                serverMsg.setQuotedSender(localMsg.getQuotedSender());
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // The given list replaces the cached one, and null is stored as an empty list.
        conversations.put(user, msgList != null ? msgList : new Vector());
        
        // Use the latest message as the contact's preview text
        if (msgList != null && !msgList.isEmpty()) {
            ChatMessage lastMsg = (ChatMessage) msgList.lastElement();
            // getContact creates the contact if it is missing, so every chat with messages has an
            // entry.
            Contact contact = getContact(jid);
            if (contact != null && lastMsg != null) {
                contact.setStatusText(lastMsg.getText());
            }
        }
    }

    /**
     * Prepend older messages retrieved from API pagination.
     * Mensajes IDÉNTICOS (por id o por timestamp+fromMe+texto) se omiten.
     * Devuelve la cantidad de mensajes realmente añadidos.
     */
    public synchronized int prependOlderMessages(Jid jid, Vector olderMsgs) {
        if (jid == null || olderMsgs == null || olderMsgs.isEmpty()) return 0;
        String user = normalizeUser(jid.getUser());
        Vector existing = (Vector) conversations.get(user);
        if (existing == null) {
            existing = new Vector();
            conversations.put(user, existing);
        }
        int added = 0;
        // Each message is placed by timestamp on its own, so the walk direction only affects the
        // order among equal timestamps.
        for (int i = olderMsgs.size() - 1; i >= 0; i--) {
            ChatMessage m = (ChatMessage) olderMsgs.elementAt(i);
            if (m == null) continue;
            // Identificación de duplicado
            boolean exists = false;
            String id = m.getId();
            for (int j = 0; j < existing.size(); j++) {
                ChatMessage ex = (ChatMessage) existing.elementAt(j);
                if (id != null && id.length() > 0 && id.equals(ex.getId())) { exists = true; break; }
                // A message with no text, such as a media message, matches one with no text.
                if (ex.getTimestamp() == m.getTimestamp() && ex.isFromMe() == m.isFromMe() && (m.getText() != null ? m.getText().equals(ex.getText()) : ex.getText() == null)) { exists = true; break; }
            }
            if (exists) continue;
            // Insertar en orden cronológico (antiguo a nuevo). Como son más viejos, al prependear normalmente terminan al inicio.
            int insertIndex = 0;
            for (int k = 0; k < existing.size(); k++) {
                ChatMessage ex = (ChatMessage) existing.elementAt(k);
                // The message goes before the first entry with an equal or later timestamp, or at
                // the end. With [10, 20, 30] and 20, the index is 1.
                if (m.getTimestamp() <= ex.getTimestamp()) { insertIndex = k; break; }
                insertIndex = k + 1; // si timestamps mayores, seguir buscando
            }
            existing.insertElementAt(m, insertIndex);
            added++;
        }
        return added;
    }

    /**
     * Add/store a message and bump its contact to top
     */
    public synchronized boolean addMessage(ChatMessage message) {
        if (message == null || message.getRemoteJid() == null) return false;
        
        String user = normalizeUser(message.getRemoteJid().getUser());
        Vector msgList = (Vector) conversations.get(user);
        if (msgList == null) {
            msgList = new Vector();
            conversations.put(user, msgList);
        }

        String id = message.getId();

        // 1) Dedupe estricta por id en las últimas 30 entradas
        int size = msgList.size();
        // Only the newest 30 entries are checked. With 50 entries, indices 49 down to 20 are
        // scanned.
        for (int i = size - 1; i >= 0 && i >= size - 30; i--) {
            ChatMessage existing = (ChatMessage) msgList.elementAt(i);
            if (id != null && id.length() > 0 && id.equals(existing.getId())) {
                bumpContactToTop(message.getRemoteJid(), message.getText());
                return false;
            }
        }

        // 2) Dedupe por contenido (mismo remitente, mismo texto, menos de 60 s) en las últimas 15 entradas
        for (int i = size - 1; i >= 0 && i >= size - 15; i--) {
            ChatMessage existing = (ChatMessage) msgList.elementAt(i);
            boolean sameFrom = (existing.isFromMe() == message.isFromMe());
            boolean sameText = (message.getText() != null && message.getText().equals(existing.getText()));
            boolean closeTime = (Math.abs(existing.getTimestamp() - message.getTimestamp()) < 60000);

            // The stored copy is updated in place and no new entry is added, but the contact is
            // still bumped.
            if (sameFrom && sameText && closeTime) {
                // Adoptar el id y timestamp del mensaje nuevo sobre la copia existente
                if (id != null && id.length() > 0) existing.setId(id);
                existing.setTimestamp(message.getTimestamp());
                bumpContactToTop(message.getRemoteJid(), message.getText());
                return false;
            }
        }

        // Mensajes propios con id generado por la app (msg_/audio_) van después del último mensaje
        if (message.isFromMe()) {
            if (!msgList.isEmpty()) {
                ChatMessage lastMsg = (ChatMessage) msgList.lastElement();
                if (lastMsg != null && message.getTimestamp() <= lastMsg.getTimestamp()) {
                    if (message.getId() != null && (message.getId().startsWith("msg_") || message.getId().startsWith("audio_"))) {
                        // A locally created message not newer than the last entry is moved 1000
                        // after it, so it shows last.
                        message.setTimestamp(lastMsg.getTimestamp() + 1000);
                    }
                }
            }
        }

        // 3) Insertar en posición cronológica correcta (por timestamp)
        if (!msgList.isEmpty() && message.getTimestamp() < ((ChatMessage) msgList.lastElement()).getTimestamp()) {
            int insertAt = msgList.size();
            for (int i = msgList.size() - 1; i >= 0; i--) {
                ChatMessage existing = (ChatMessage) msgList.elementAt(i);
                if (message.getTimestamp() >= existing.getTimestamp()) {
                    insertAt = i + 1;
                    break;
                }
                insertAt = i;
            }
            msgList.insertElementAt(message, insertAt);
        } else {
            msgList.addElement(message);
        }
        
        // Update contact
        bumpContactToTop(message.getRemoteJid(), message.getText());
        // bumpContactToTop always leaves the contact in the list, so this lookup finds it and adds
        // nothing.
        Contact c = getContact(message.getRemoteJid());
        if (c != null) {
            if (!message.isFromMe()) {
                // Si está activa la conversación, no incrementar no leídos
                if (!isConversationActive(message.getRemoteJid())) {
                    // Only incoming messages in a chat that is not open add to the unread count.
                    c.setUnreadCount(c.getUnreadCount() + 1);
                }
            }
        }
        return true;
    }

    /**
     * Retrieve all locally cached messages for a JID
     */
    public synchronized Vector getMessages(Jid jid) {
        if (jid == null) return new Vector();
        String user = normalizeUser(jid.getUser());
        
        Vector msgList = (Vector) conversations.get(user);
        if (msgList == null || msgList.isEmpty()) {
            // An empty result is cached too, but because empty counts as missing, storage is read
            // again on the next call.
            msgList = SDCardMessageStore.getInstance().loadMessages(jid);
            conversations.put(user, msgList);
        }
        return msgList;
    }

    private String normalizeUser(String user) {
        if (user == null) return "";
        // Cuts at the first ':', so "123:4" becomes "123". A user with no ':' is returned
        // unchanged.
        int colonIndex = user.indexOf(':');
        if (colonIndex != -1) {
            return user.substring(0, colonIndex);
        }
        return user;
    }
}
