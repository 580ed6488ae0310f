package com.lanvedor.model;

import com.lanvedor.protocol.Jid;
import com.lanvedor.util.StringUtil;

public class Contact {
    private Jid jid;
    private String name;
    private String statusText;
    private int unreadCount;

    public Contact(Jid jid, String name, String statusText) {
        this.jid = jid;
        String rawName = name != null ? name.trim() : "";
        // Fall back to the JID user when the name is empty or contains bullet / middle-dot characters
        if (rawName.length() == 0 || rawName.indexOf('\u2219') >= 0 || rawName.indexOf('\u00B7') >= 0) {
            rawName = jid != null ? jid.getUser() : "";
        }
        this.name = StringUtil.formatPhoneNumber(rawName);
        // A null status becomes a fixed default greeting; setStatusText stores null as given.
        this.statusText = statusText != null ? statusText : "Hey there! I am using WhatsApp";
        this.unreadCount = 0;
    }

    public Jid getJid() { return jid; }
    public String getName() { return name; }
    
    public void setName(String name) { 
        // A null name is ignored, so the current name stays.
        if (name != null) {
            String trimmed = name.trim();
            // Fall back to the JID user when the name contains bullet / middle-dot characters
            if (trimmed.indexOf('\u2219') >= 0 || trimmed.indexOf('\u00B7') >= 0) {
                trimmed = jid != null ? jid.getUser() : "";
            }
            this.name = StringUtil.formatPhoneNumber(trimmed);
        }
    }
    
    public String getStatusText() { return statusText; }
    public void setStatusText(String statusText) { this.statusText = statusText; }
    
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    
    public String toString() {
        // With unreadCount 3 and name "Ana" this gives "Ana (3)"; a count of 0 or below gives just
        // "Ana".
        return name + (unreadCount > 0 ? (" (" + unreadCount + ")") : "");
    }
}
