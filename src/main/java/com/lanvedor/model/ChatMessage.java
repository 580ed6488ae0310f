/*
 * Holds one chat message as plain mutable state. Only id and timestamp can change after
 * construction among the values the constructor takes. The image, quote and sender fields are set
 * separately afterwards, and nothing here checks that they agree with each other. hasQuote is the
 * only value derived from other fields.
 */
package com.lanvedor.model;

import com.lanvedor.protocol.Jid;

import javax.microedition.lcdui.Image;

/**
 * One chat message. The timestamp is in milliseconds. A quote counts only when its text is not
 * empty, and the image fields carry the picture of an image message once it is fetched.
 */
public class ChatMessage {
    /**
     * Has a setter, so the id can change after the message is stored; the store test expects an
     * echoed copy to replace it.
     */
    private String id;
    private Jid remoteJid;
    private String text;
    /**
     * Also settable; the store test expects it to move when an echo updates a message or when a
     * local message is placed last.
     */
    private long timestamp;
    private boolean fromMe;

    /**
     * Marks an image message even before any picture exists; image stays null until it is set.
     */
    private boolean hasImage;
    private Image image;
    /**
     * The loading and failed flags are independent booleans, and nothing here keeps them from both
     * being true.
     */
    private boolean imageLoading;
    private boolean imageFailed;

    /**
     * Quote fields are set one by one; hasQuote looks only at quotedText, so an id or sender with
     * null or empty text still means no quote.
     */
    private String quotedId;
    private String quotedText;
    private String quotedSender;

    /**
     * Plain strings for group senders, with no check against remoteJid.
     */
    private String participant;
    private String senderName;

    // 1 sent, 2 delivered, 3 read. Nothing sets it yet, so every message reads as sent.
    private int status = 1;

    public ChatMessage(String id, Jid remoteJid, String text, long timestamp, boolean fromMe) {
        this.id = id;
        this.remoteJid = remoteJid;
        this.text = text;
        this.timestamp = timestamp;
        this.fromMe = fromMe;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Jid getRemoteJid() { return remoteJid; }
    public String getText() { return text; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public boolean isFromMe() { return fromMe; }

    public boolean hasImage() { return hasImage; }
    public void setHasImage(boolean hasImage) { this.hasImage = hasImage; }
    public Image getImage() { return image; }
    public void setImage(Image image) { this.image = image; }
    public boolean isImageLoading() { return imageLoading; }
    public void setImageLoading(boolean imageLoading) { this.imageLoading = imageLoading; }
    public boolean isImageFailed() { return imageFailed; }
    public void setImageFailed(boolean imageFailed) { this.imageFailed = imageFailed; }

    public String getQuotedId() { return quotedId; }
    public void setQuotedId(String quotedId) { this.quotedId = quotedId; }
    public String getQuotedText() { return quotedText; }
    public void setQuotedText(String quotedText) { this.quotedText = quotedText; }
    public String getQuotedSender() { return quotedSender; }
    public void setQuotedSender(String quotedSender) { this.quotedSender = quotedSender; }

    public boolean hasQuote() {
        // Both null and "" give false.
        return quotedText != null && quotedText.length() > 0;
    }

    public String getParticipant() { return participant; }
    public void setParticipant(String participant) { this.participant = participant; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }

    public int getStatus() { return status; }
}
