/*
 * Renders one conversation as a scrollable column of message bubbles and turns keys, taps and soft
 * commands into selection, replies, text sends and voice recordings. Messages are read from
 * ChatStore on every paint, and the layout height comes from the same measuring helpers the
 * drawing uses (wrapText, getContentWidth, calculateBubbleHeight), so scroll limits, keyboard
 * selection positions and tap boxes agree with what is drawn. Fetching the first page, paging
 * older history near the top, downloading images and sending text or audio all run on background
 * threads. The fetch and image threads end with repaint. Outgoing messages are added to local
 * storage first and then sent. The input paths share scrollOffset, selectedMessageIndex,
 * replyingToMessage and the loading flags.
 */
package com.lanvedor.ui;

import com.lanvedor.model.ChatMessage;
import com.lanvedor.model.Contact;
import com.lanvedor.net.BaileysBridgeClient;
import com.lanvedor.storage.ChatStore;
import com.lanvedor.storage.SDCardMessageStore;
import com.lanvedor.util.ImageUtil;
import com.lanvedor.util.StringUtil;
import com.lanvedor.voice.VoiceAudioEngine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own command listener and as the recording listener handed to VoiceAudioEngine, so
 * onRecordFinished and onRecordError are delivered to this canvas.
 */
public class ConversationCanvas extends Canvas implements CommandListener, VoiceAudioEngine.RecordListener {
    private ScreenController controller;
    private Contact contact;
    /**
     * Fixed at construction; paint, the scroll limits and ensureSelectedVisible all subtract it to
     * get the height of the message viewport.
     */
    private int headerHeight = Theme.getHeaderHeight(true);
    /**
     * Height of the bottom input bar; pointerPressed treats any tap inside this band as a request
     * to type or reply.
     */
    private int inputHeight = 36;
    /**
     * The reply banner is at least 34 px, or one title row plus one timestamp row plus 6 px if
     * that is taller; with 14 px and 12 px fonts that is 32, so 34 wins.
     */
    private int replyBannerHeight = Math.max(34, Theme.FONT_CHAT_TITLE.getHeight() + Theme.FONT_TIMESTAMP.getHeight() + 6);
    /**
     * Space reserved above the first bubble while an older page loads; paint and getBubbleYandH
     * both add it, so drawn positions and computed positions shift together.
     */
    private static final int OLDER_LOADING_INDICATOR_H = 38;
    
    /**
     * Starts far beyond any real content height, so the first paint clamps it to the maximum and
     * shows the newest messages; sendMessage and onRecordFinished reuse the value to snap to the
     * bottom.
     */
    private int scrollOffset = 99999;
    /**
     * Total history height from the last paint; the DOWN and RIGHT keys use it to cap scrolling
     * between paints.
     */
    private int totalContentHeight = 0;
    
    /**
     * Drives the red input hint and the header subtitle, and makes FIRE stop the recording instead
     * of opening the text box.
     */
    private boolean isRecordingAudio = false;
    /**
     * keyPressed ignores FIRE until 600 ms have passed since this moment.
     */
    private long screenOpenTime = System.currentTimeMillis();
    
    // Scrolling Loading States
    private boolean isLoadingInitial = false;
    /**
     * Set while an older-page fetch runs; it blocks further fetches and adds the loading
     * indicator's height to the layout.
     */
    private boolean isLoadingOlder = false;
    /**
     * Cleared once a fetch returns fewer than 15 messages or none, after which no older pages are
     * requested.
     */
    private boolean hasMoreOlder = true;
    
    // Message Selection & Reply State
    private int selectedMessageIndex = -1;
    /**
     * The message a pending reply targets; while set, the banner is drawn, the viewport shrinks,
     * and it is passed as the quote to sendMessage.
     */
    private ChatMessage replyingToMessage = null;
    
    // Touch event click bounds of rendered message bubbles
    private Vector renderedBubbleBounds = new Vector(); // Stores [x, y, width, height, index]
    
    /**
     * updateCommandList swaps between two sets: send, select, voice and back with no selection, or
     * reply, cancel-selection and back while a message is selected.
     */
    private Command sendCmd;
    private Command selectCmd;
    private Command voiceCmd;
    private Command backCmd;
    private Command replyCmd;
    private Command cancelSelectCmd;

    /**
     * Only the unread reset checks contact for null; loadInitialMessages, paint and the input
     * handlers call contact.getJid() directly, so a non-null contact is expected.
     */
    public ConversationCanvas(ScreenController controller, Contact contact) {
        this.controller = controller;
        this.contact = contact;
        
        // Clear unread badge and tell ChatStore which conversation is active
        if (contact != null) {
            contact.setUnreadCount(0);
            ChatStore.getInstance().setActiveConversation(contact.getJid());
            ChatStore.getInstance().clearUnread(contact.getJid());
        }
        
        sendCmd = new Command("Digitar Msg", Command.OK, 1);
        selectCmd = new Command("Selecionar Msg", Command.ITEM, 2);
        voiceCmd = new Command("Audio PTT", Command.ITEM, 3);
        backCmd = new Command("Voltar", Command.BACK, 4);
        replyCmd = new Command("Responder", Command.OK, 1);
        cancelSelectCmd = new Command("Desmarcar", Command.CANCEL, 2);
        
        // Installs the no-selection command set, since selectedMessageIndex starts at -1.
        updateCommandList();
        
        setCommandListener(this);
        // The first fetch runs on a background thread, so the canvas can paint before it finishes
        // and then shows the loading text while the store is empty.
        loadInitialMessages();
    }

    /**
     * Removes all six commands before adding, so commands from the other set never stay on screen;
     * it is called after each change to selectedMessageIndex that crosses -1.
     */
    private void updateCommandList() {
        removeCommand(sendCmd);
        removeCommand(selectCmd);
        removeCommand(voiceCmd);
        removeCommand(backCmd);
        removeCommand(replyCmd);
        removeCommand(cancelSelectCmd);
        
        if (selectedMessageIndex != -1) {
            addCommand(replyCmd);
            addCommand(cancelSelectCmd);
            addCommand(backCmd);
        } else {
            addCommand(sendCmd);
            addCommand(selectCmd);
            addCommand(voiceCmd);
            addCommand(backCmd);
        }
    }

    // Refresh view when new messages arrive
    public void refresh() {
        // Pick up any async group/contact name resolves
        Contact fresh = ChatStore.getInstance().getContact(this.contact.getJid());
        // Takes the store's copy only when it has a non-blank name that differs from the JID's
        // user part, so a bare number never replaces the contact currently shown.
        if (fresh != null && fresh.getName() != null && fresh.getName().trim().length() > 0 
                && !fresh.getName().equals(fresh.getJid().getUser())) {
            this.contact = fresh;
        }
        repaint();
    }

    private void loadInitialMessages() {
        // A second call while the first fetch is still running does nothing.
        if (isLoadingInitial) return;
        isLoadingInitial = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Mark chat as read on WhatsApp side
                    BaileysBridgeClient.getInstance().markChatRead(contact.getJid().getRawString());

                    // Asks for the newest 15 messages with 0 as the third argument, while
                    // loadOlderMessagesIfNeeded passes the oldest timestamp there instead. Only
                    // the size of the result is used here; paint reads the messages from
                    // ChatStore.
                    Vector latest = BaileysBridgeClient.getInstance().fetchMessages(contact.getJid().getRawString(), 15, 0);
                    if (latest != null) {
                        // A short first page ends paging: for example, 9 messages returned is
                        // fewer than 15, so hasMoreOlder becomes false and scrolling to the top
                        // fetches nothing more.
                        if (latest.size() < 15) {
                            hasMoreOlder = false;
                        }
                        // Resets to the bottom sentinel so the next paint lands on the newest
                        // message.
                        scrollOffset = 99999;
                    }
                } catch (Exception e) {
                } finally {
                    // Cleared in finally, so the empty-state text switches from loading to
                    // no-messages even when the fetch throws.
                    isLoadingInitial = false;
                    repaint();
                }
            }
        }).start();
    }

    /**
     * Synchronized on the canvas, so for concurrent callers the isLoadingOlder check and the flag
     * being set happen as one step.
     */
    private synchronized void loadOlderMessagesIfNeeded() {
        if (isLoadingOlder || !hasMoreOlder) return;
        
        // The store's first element is taken as the oldest message and supplies the paging cursor,
        // so the vector is expected in ascending time order.
        Vector existingMsgs = ChatStore.getInstance().getMessages(contact.getJid());
        if (existingMsgs == null || existingMsgs.isEmpty()) return;
        
        ChatMessage oldestM = (ChatMessage) existingMsgs.firstElement();
        if (oldestM == null) return;
        
        final long oldestTs = oldestM.getTimestamp();
        // Set before the repaint and the thread start, so the indicator appears at once and its
        // height enters the next layout.
        isLoadingOlder = true;
        repaint();
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Requests up to 15 messages and passes oldestTs as the paging cursor.
                    Vector older = BaileysBridgeClient.getInstance().fetchMessages(contact.getJid().getRawString(), 15, oldestTs);
                    if (older != null && !older.isEmpty()) {
                        if (older.size() < 15) {
                            hasMoreOlder = false;
                        }
                        
                        // Preserve position during insertion
                        int bubbleWidth = getWidth() - 50;
                        // The new batch is measured with the same bubble width paint uses (width
                        // minus 50). Adding that height to scrollOffset keeps the content that was
                        // in view in place once these messages sit above it. For example, 15
                        // bubbles of 40 px plus 6 px gaps add 690 px.
                        int heightAdded = measureBatchHeight(older, bubbleWidth);
                        
                        scrollOffset += heightAdded;
                        if (selectedMessageIndex != -1) {
                            // A selected index counts from the start of the list, so it moves by
                            // the batch size to stay on the same message.
                            selectedMessageIndex += older.size();
                        }
                    } else {
                        // An empty or null page also ends paging.
                        hasMoreOlder = false;
                    }
                } catch (Exception e) {
                } finally {
                    // The indicator's height leaves the layout on the next paint; the scroll
                    // increase above already covers the new batch.
                    isLoadingOlder = false;
                    repaint();
                }
            }
        }).start();
    }

    // Nickname color palette for group senders
    private static final int[] SENDER_COLORS = {
        0x008069,  // teal green
        0xD35400,  // orange
        0x1E88E5,  // blue
        0x8E44AD,  // purple
        0x27AE60,  // green
        0xC0392B,  // red
        0xD81B60,  // pink
        0x00A884,  // green
    };

    private boolean isGroupChat() {
        return contact != null && contact.getJid() != null &&
               contact.getJid().getRawString().indexOf("@g.us") >= 0;
    }

    // Returns the sender title for a group chat incoming message, or null.
    private String getSenderTitle(ChatMessage msg) {
        // Own messages and one-to-one chats never get a title.
        if (msg == null || msg.isFromMe() || !isGroupChat()) return null;
        String sn = msg.getSenderName();
        if (sn != null && sn.trim().length() > 0) {
            String clean = sn.trim();
            // Names that are not phone numbers get a "~ " prefix
            if (!clean.startsWith("~") && !StringUtil.isNumericOrPhone(clean)) {
                clean = "~ " + clean;
            }
            return clean;
        }
        // Fallback: show formatted phone JID or from the raw participant id
        String part = msg.getParticipant();
        if (part != null && part.trim().length() > 0) {
            // If it's a lid, just show a generic label to avoid printing raw random digits
            if (part.indexOf("@lid") >= 0) {
                return "~ Participante";
            }
            // Any other participant ID is passed to formatPhoneNumber. The method returns null
            // only when there is neither a sender name nor a participant.
            return StringUtil.formatPhoneNumber(part);
        }
        return null;
    }

    // Returns the phone/JID string to show in gray, or null.
    // Shown when we have both a name and the participant JID differs from what's shown.
    private String getSenderPhone(ChatMessage msg, String title) {
        // Uses the same gates as getSenderTitle; in addition, lid participants never yield a
        // phone.
        if (msg == null || msg.isFromMe() || !isGroupChat()) return null;
        String part = msg.getParticipant();
        if (part == null || part.trim().length() == 0) return null;
        if (part.indexOf("@lid") >= 0) return null; // do not display ugly lid tags long numbers under name
        
        // If the title is exactly the formatted phone, don't add the phone again
        String formatted = StringUtil.formatPhoneNumber(part);
        // The phone is shown only when a title exists, differs from the formatted number and does
        // not already contain the raw participant string. A title that is itself the formatted
        // number gives null, so the number is never printed twice.
        if (title != null && !title.equals(formatted) && title.indexOf(part) < 0) {
            return formatted;
        }
        return null;
    }

    // Returns extra height used by nickname header above bubble text.
    private int getSenderHeaderHeight(ChatMessage msg) {
        // Reserves one title-font row plus 4 px whenever a title will be drawn; paint advances
        // drawY by the same amount, so measuring and drawing agree.
        if (getSenderTitle(msg) != null) {
            return Theme.FONT_CHAT_TITLE.getHeight() + 4;
        }
        return 0;
    }

    private int getQuoteCardHeight(ChatMessage msg) {
        if (msg == null || !msg.hasQuote()) return 0;
        // Top pad 4, sender row, 2 px gap, text row, bottom pad 4. With 14 px and 12 px fonts that
        // is 4+14+2+12+4 = 36 px, and getQuoteCardGap adds 6 px below the card.
        return 4 + Theme.FONT_CHAT_TITLE.getHeight() + 2 + Theme.FONT_TIMESTAMP.getHeight() + 4;
    }

    private int getQuoteCardGap(ChatMessage msg) {
        return msg != null && msg.hasQuote() ? 6 : 0;
    }

    /**
     * A loaded image counts its real height plus 6 px. Before that, the 80 px placeholder drawn in
     * paint plus 6 px is reserved, so the bubble grows once the download finishes.
     */
    private int getImageBlockHeight(ChatMessage msg, int maxBubbleWidth) {
        if (msg == null || !msg.hasImage()) return 0;
        Image img = msg.getImage();
        if (img != null) {
            return img.getHeight() + 6;
        }
        return 80 + 6;
    }

    /**
     * The placeholder width is 140 px, or the available width if that is narrower, which matches
     * the box paint draws before the image arrives.
     */
    private int getImageBlockWidth(ChatMessage msg, int maxBubbleWidth) {
        if (msg == null || !msg.hasImage()) return 0;
        Image img = msg.getImage();
        if (img != null) {
            return img.getWidth();
        }
        return Math.min(140, maxBubbleWidth);
    }

    /**
     * Own messages get 16 px more for the status ticks, which start 3 px after the text and span
     * 13 px (16 in total). A message with no time string returns 0, which removes both the label
     * and any row for it.
     */
    private int getTimeWidth(ChatMessage msg) {
        if (msg == null) return 0;
        String ts = StringUtil.formatMessageTime(msg.getTimestamp());
        if (ts == null || ts.length() == 0) return 0;
        int w = Theme.FONT_TIMESTAMP.stringWidth(ts);
        if (msg.isFromMe()) w += 16;
        return w;
    }

    /**
     * The bubble's inner width is the widest of the text lines, sender header, quote card and
     * image. Header and quote widths are capped at bubbleMaxWidth; line and image widths are not.
     * For example, lines of 90 and a header of 120 with no quote or image give 120.
     */
    private int getContentWidth(ChatMessage msg, int lineMaxWidth, int bubbleMaxWidth) {
        String senderTitle = getSenderTitle(msg);
        String senderPhone = getSenderPhone(msg, senderTitle);
        int headerWidth = 0;
        if (senderTitle != null) {
            headerWidth = Theme.FONT_CHAT_TITLE.stringWidth(senderTitle);
            if (senderPhone != null) {
                // The phone is measured together with its two-space separator, as it is drawn
                // after the title.
                headerWidth += Theme.FONT_TIMESTAMP.stringWidth("  " + senderPhone);
            }
            if (headerWidth > bubbleMaxWidth) headerWidth = bubbleMaxWidth;
        }
        int quoteWidth = 0;
        if (msg != null && msg.hasQuote()) {
            String qSender = msg.getQuotedSender() != null ? StringUtil.formatPhoneNumber(msg.getQuotedSender()) : "Quote";
            int w1 = Theme.FONT_CHAT_TITLE.stringWidth(qSender);
            String qText = msg.getQuotedText();
            if (qText == null) qText = "";
            int w2 = Theme.FONT_TIMESTAMP.stringWidth(qText);
            // Adds 24 px to the wider of the quote's sender and text rows to cover the card's
            // accent bar and inner padding.
            quoteWidth = Math.max(w1, w2) + 24;
            if (quoteWidth > bubbleMaxWidth) quoteWidth = bubbleMaxWidth;
        }
        int imageWidth = getImageBlockWidth(msg, bubbleMaxWidth);
        return Math.max(lineMaxWidth, Math.max(quoteWidth, Math.max(headerWidth, imageWidth)));
    }

    /**
     * True means the timestamp gets its own row below the text; the result is passed on as
     * timeNeedsExtraLine. With no text lines it always gets a row. Otherwise it stays on the last
     * line when line + 8 px gap + time fits: with a 170 px limit, a 120 px line and a 40 px time
     * give 168, which fits.
     */
    private boolean doesTimeNeedExtraLine(int lineCount, int lastLineW, int timeWidth, int contentWidth, int bubbleMaxWidth) {
        // With no time string, no row is needed for it.
        if (timeWidth <= 0) return false;
        if (lineCount == 0) return true;
        if (lineCount == 1) {
            // A single line is checked only against the maximum, since the bubble may widen up to
            // it to hold the line and the time side by side.
            return (lastLineW + 8 + timeWidth) > bubbleMaxWidth;
        }
        if ((lastLineW + 8 + timeWidth) <= contentWidth) {
            return false;
        }
        if ((lastLineW + 8 + timeWidth) <= bubbleMaxWidth) {
            return false;
        }
        return true;
    }

    /**
     * Measures one bubble from the message alone by wrapping its text, measuring the time and
     * content width, and deciding whether the time needs its own row. measureBatchHeight, paint's
     * first pass and getBubbleYandH use it. Text wraps at bubbleMaxWidth - 20, leaving 10 px of
     * padding on each side.
     */
    private int calculateBubbleHeight(ChatMessage msg, Font font, int bubbleMaxWidth) {
        if (msg == null) return 0;
        int lineHeight = font.getHeight();
        String text = msg.getText();
        
        boolean showText = true;
        // An image with no caption, or with only the [Imagem] label, gets no text rows; the image
        // block fills the bubble alone.
        if (msg.hasImage() && (text == null || text.length() == 0 || "[Imagem]".equals(text))) {
            showText = false;
        }
        
        int textLines = 0;
        int maxLineWidth = 0;
        int lastLineWidth = 0;
        if (showText) {
            String fullText = text;
            // A non-image message with empty text still gets one placeholder row, so it never
            // collapses to padding only.
            if (fullText == null || fullText.length() == 0) fullText = "[Mensagem]";
            Vector lines = wrapText(fullText, font, bubbleMaxWidth - 20);
            textLines = lines.size();
            
            for (int i = 0; i < textLines; i++) {
                String l = (String) lines.elementAt(i);
                int w = font.stringWidth(l);
                if (w > maxLineWidth) maxLineWidth = w;
            }
            if (textLines > 0) {
                lastLineWidth = font.stringWidth((String) lines.elementAt(textLines - 1));
            }
        }
        
        int timeWidth = getTimeWidth(msg);
        // The inner width limit is the bubble maximum minus 20 px, the same value paint uses.
        int contentW = getContentWidth(msg, maxLineWidth, bubbleMaxWidth - 20);
        boolean timeNeedsExtraLine = doesTimeNeedExtraLine(textLines, lastLineWidth, timeWidth, contentW, bubbleMaxWidth - 20);
        return calculateBubbleHeight(msg, textLines, lineHeight, bubbleMaxWidth - 20, timeNeedsExtraLine);
    }

    /**
     * Passes false, so no separate time row is added.
     */
    private int calculateBubbleHeight(ChatMessage msg, int lineCount, int lineHeight, int bubbleMaxWidth) {
        return calculateBubbleHeight(msg, lineCount, lineHeight, bubbleMaxWidth, false);
    }

    /**
     * Vertical sum: 6 px top, sender header, quote card and gap, image block, 2 px under each text
     * row, optional time row, 6 px bottom. For example, one 14 px line with no extras and the time
     * inline gives 6 + 16 + 6 = 28 px; with the time on its own 12 px row it is 28 + 14 = 42 px.
     */
    private int calculateBubbleHeight(ChatMessage msg, int lineCount, int lineHeight, int bubbleMaxWidth, boolean timeNeedsExtraLine) {
        int imageHeight = getImageBlockHeight(msg, bubbleMaxWidth);
        int textHeight = lineCount > 0 ? lineCount * (lineHeight + 2) : 0;
        int timeHeight = timeNeedsExtraLine ? Theme.FONT_TIMESTAMP.getHeight() + 2 : 0;
        return 6 + getSenderHeaderHeight(msg) + getQuoteCardHeight(msg) + getQuoteCardGap(msg) + imageHeight + textHeight + timeHeight + 6;
    }

    /**
     * Draws one check mark for any status and a second one for status 2 and above, in a different
     * color when status is 3. The marks cover x to x+12 and y+2 to y+7, so their bottom lands on
     * the time row's last pixel given where paint places them.
     */
    private void drawStatusTicks(Graphics g, int x, int y, int status) {
        if (status == 3) {
            g.setColor(0x34B7F1);
        } else {
            g.setColor(0x667766);
        }
        
        // Primary check
        g.drawLine(x, y + 4, x + 3, y + 7);
        g.drawLine(x + 3, y + 7, x + 8, y + 2);
        
        // Secondary check for status 2 and above
        if (status >= 2) {
            g.drawLine(x + 4, y + 4, x + 7, y + 7);
            g.drawLine(x + 7, y + 7, x + 12, y + 2);
        }
    }

    private void requestImageLoad(final ChatMessage msg, final int bubbleW) {
        // Does nothing when there is nothing to load or a load has already run: the image is
        // loaded, in flight, or failed. A failed image is not retried here, so its placeholder
        // keeps the failure text.
        if (msg == null || !msg.hasImage() || msg.getImage() != null || msg.isImageLoading() || msg.isImageFailed()) return;
        
        // Marked as loading before the thread starts, so the next paint does not start a second
        // download.
        msg.setImageLoading(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // bubbleW is sent to the bridge and then used with 220 as the limits for
                    // ImageUtil.scaleImageToFit.
                    Image img = BaileysBridgeClient.getInstance().fetchImage(msg.getId(), bubbleW);
                    if (img != null) {
                        Image scaled = ImageUtil.scaleImageToFit(img, bubbleW, 220);
                        msg.setImage(scaled);
                    } else {
                        msg.setImageFailed(true);
                    }
                } catch (Throwable t) {
                    // Any Throwable, including an out-of-memory error while decoding, marks the
                    // image failed instead of escaping the thread.
                    msg.setImageFailed(true);
                } finally {
                    // Every path clears the loading flag and requests a repaint; that repaint
                    // brings the real image height into the layout.
                    msg.setImageLoading(false);
                    repaint();
                }
            }
        }).start();
    }

    /**
     * Sums bubble heights plus the 6 px gap paint puts after each bubble, for a batch that is not
     * on screen yet.
     */
    private int measureBatchHeight(Vector msgs, int bubbleMaxWidth) {
        if (msgs == null || msgs.isEmpty()) return 0;
        Font font = Theme.FONT_CHAT_MSG;
        int total = 0;
        for (int i = 0; i < msgs.size(); i++) {
            ChatMessage m = (ChatMessage) msgs.elementAt(i);
            total += calculateBubbleHeight(m, font, bubbleMaxWidth) + 6;
        }
        return total;
    }

    /**
     * Drawing order is the wallpaper, the clipped message list, then the reply banner, the input
     * bar and the header on top. The message pass also updates totalContentHeight, clamps
     * scrollOffset and rebuilds the tap boxes in renderedBubbleBounds.
     */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        
        // Dimensions
        boolean isReplying = replyingToMessage != null;
        int currentReplyHeight = isReplying ? replyBannerHeight : 0;
        // The viewport lies between the header and the input bar and shrinks by the banner while a
        // reply is pending. For example, a 320 px screen with a 40 px header, 36 px input bar and
        // 34 px banner leaves 210 px.
        int contentHeight = h - headerHeight - inputHeight - currentReplyHeight;
        
        // Background
        g.setColor(Theme.COLOR_BG_WALLPAPER);
        g.fillRect(0, 0, w, h);

        // Set clipping boundary to evaluate and isolate historical messages scroll bounds
        int oldClipX = g.getClipX();
        // The current clip is saved so that the banner, input bar and header drawn after the list
        // can use the full screen again.
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // Bubbles partly above or below the viewport are cut at its edges and do not draw over the
        // header or the input bar.
        g.setClip(0, headerHeight, w, contentHeight);

        // Draw Messages list log
        Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
        Font font = Theme.FONT_CHAT_MSG;
        int lineHeight = font.getHeight();
        
        // Maximum bubble width; getBubbleYandH and the older-page measurement use the same width
        // minus 50, so their positions match this layout.
        int maxBubbleWidth = w - 50;
        
        // Evaluate absolute total layout size
        int totalHistorySize = 10;
        // Starts with the 10 px top padding that curY also starts with. The indicator height
        // is added here and in the drawing loop, so the total matches the drawn layout.
        if (isLoadingOlder) totalHistorySize += OLDER_LOADING_INDICATOR_H;
        
        // This first pass only measures, because the scroll limit has to be known before any
        // bubble is placed.
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage msg = (ChatMessage) chatMessages.elementAt(i);
            totalHistorySize += calculateBubbleHeight(msg, font, maxBubbleWidth) + 6;
        }
        totalContentHeight = totalHistorySize;
        
        // For example, 900 px of content in a 300 px viewport gives a limit of 610; the initial
        // 99999 clamps to 610, which shows the newest messages.
        int maxScroll = Math.max(0, totalContentHeight - contentHeight + 10);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        // Also keeps the scroll at 0 when the content is shorter than the viewport.
        if (scrollOffset < 0) scrollOffset = 0;

        // Enforce fetch history load on hitting screen roof bounds
        if (scrollOffset <= 20 && hasMoreOlder && !isLoadingOlder && !chatMessages.isEmpty()) {
            // Coming within 20 px of the top requests the next older page from paint itself, so
            // every scrolling path pages history.
            loadOlderMessagesIfNeeded();
        }

        // Active drawing anchor coordinate body (offset by viewport top header line)
        int curY = headerHeight + 10 - scrollOffset;

        // Top loading indicator banner display on boundary reach
        if (isLoadingOlder) {
            // The indicator is drawn only when it can overlap the viewport, but its reserved
            // height is added either way to match the measured total.
            if (curY >= headerHeight - 30 && curY <= headerHeight + contentHeight) {
                int loaderH = Theme.FONT_TIMESTAMP.getHeight() + 8;
                String loadingTxt = "Carregando anteriores...";
                // The pill is at least 180 px wide, or the text plus 24 px, and is centered.
                int loaderW = Math.max(180, Theme.FONT_TIMESTAMP.stringWidth(loadingTxt) + 24);
                int lx = (w - loaderW) / 2;
                
                g.setColor(0xDDDDDD);
                g.fillRoundRect(lx, curY, loaderW, loaderH, loaderH, loaderH);
                g.setColor(0x555555);
                g.setFont(Theme.FONT_TIMESTAMP);
                int ty = curY + (loaderH - Theme.FONT_TIMESTAMP.getHeight()) / 2;
                g.drawString(loadingTxt, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            }
            curY += OLDER_LOADING_INDICATOR_H;
        }

        // Tap boxes are rebuilt on every paint, so pointerPressed only matches bubbles from the
        // latest frame.
        renderedBubbleBounds.removeAllElements();

        if (chatMessages.isEmpty()) {
            g.setColor(Theme.COLOR_TEXT_MUTED);
            g.setFont(Theme.FONT_CHAT_MSG);
            // An empty store while the first fetch runs shows the loading line; otherwise the
            // two-line empty hint is shown.
            if (isLoadingInitial) {
                g.drawString("Carregando mensagens...", w / 2, headerHeight + contentHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Nenhuma mensagem nesta conversa", w / 2, headerHeight + contentHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Pressione OK para digitar", w / 2, headerHeight + contentHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            g.setFont(font);
            
            // The second pass repeats the per-message measurement to reach the same line, width
            // and time decisions as calculateBubbleHeight, then draws only visible bubbles. curY
            // advances for every message, visible or not.
            for (int i = 0; i < chatMessages.size(); i++) {
                ChatMessage msg = (ChatMessage) chatMessages.elementAt(i);
                boolean isMe = msg.isFromMe();
                
                String text = msg.getText();
                boolean showText = true;
                if (msg.hasImage() && (text == null || text.length() == 0 || "[Imagem]".equals(text))) {
                    showText = false;
                }
                
                int lineCount = 0;
                int maxLineW = 0;
                int lastLineW = 0;
                Vector lines;
                if (showText) {
                    String displayString = text;
                    if (displayString == null || displayString.length() == 0) {
                        displayString = "[Mensagem]";
                    }
                    lines = wrapText(displayString, font, maxBubbleWidth - 20);
                    lineCount = lines.size();
                    
                    for (int li = 0; li < lineCount; li++) {
                        String lLine = (String) lines.elementAt(li);
                        int lw = font.stringWidth(lLine);
                        if (lw > maxLineW) maxLineW = lw;
                    }
                    if (lineCount > 0) {
                        lastLineW = font.stringWidth((String) lines.elementAt(lineCount - 1));
                    }
                } else {
                    lines = new Vector();
                }
                
                // Resolve group/contact sender display for this message
                String senderTitle = getSenderTitle(msg);
                String senderPhone = getSenderPhone(msg, senderTitle);

                boolean hasQuote = msg.hasQuote();
                int timeWidth = getTimeWidth(msg);
                int contentW = getContentWidth(msg, maxLineW, maxBubbleWidth - 20);
                boolean timeNeedsExtraLine = doesTimeNeedExtraLine(lineCount, lastLineW, timeWidth, contentW, maxBubbleWidth - 20);

                if (!timeNeedsExtraLine && lineCount > 0 && (lastLineW + 8 + timeWidth) > contentW && (lastLineW + 8 + timeWidth) <= maxBubbleWidth - 20) {
                    contentW = lastLineW + 8 + timeWidth;
                }
                if (timeWidth > 0) {
                    // A bubble is never narrower than its time label.
                    contentW = Math.max(contentW, timeWidth);
                }
                
                // Adds 20 px of side padding, with a 70 px minimum and the maximum as a cap; for
                // example, content 128 gives 148.
                int bubbleW = Math.max(contentW + 20, 70);
                if (bubbleW > maxBubbleWidth) bubbleW = maxBubbleWidth;
                
                // Uses the same inner width and time decision as calculateBubbleHeight, so the
                // height equals the one measured in the first pass.
                int bubbleH = calculateBubbleHeight(msg, lineCount, lineHeight, maxBubbleWidth - 20, timeNeedsExtraLine);
                
                // Own messages align right with a 10 px margin; others align left.
                int bubbleX = isMe ? (w - bubbleW - 10) : 10;
                
                // Optimization scope: Draw only active on-screen items
                if (curY + bubbleH >= headerHeight && curY <= headerHeight + contentHeight) {
                    // Push rendered area bounds; a bubble off screen can't be tapped
                    renderedBubbleBounds.addElement(new int[]{bubbleX, curY, bubbleW, bubbleH, i});
                    
                    // Highlight border if bubble selected
                    if (i == selectedMessageIndex) {
                        // The selected bubble gets a two-pixel outline drawn just outside it.
                        g.setColor(Theme.COLOR_ACCENT_GREEN);
                        g.drawRoundRect(bubbleX - 2, curY - 2, bubbleW + 4, bubbleH + 4, 10, 10);
                        g.drawRoundRect(bubbleX - 1, curY - 1, bubbleW + 2, bubbleH + 2, 9, 9);
                    }
                    
                    // Draw Bubble Body
                    g.setColor(isMe ? Theme.COLOR_BUBBLE_OUT : Theme.COLOR_BUBBLE_IN);
                    g.fillRoundRect(bubbleX, curY, bubbleW, bubbleH, 8, 8);
                    
                    // Custom Border
                    g.setColor(isMe ? 0x00C8E8B2 : 0x00DDDDDD);
                    g.drawRoundRect(bubbleX, curY, bubbleW, bubbleH, 8, 8);
                    
                    // drawY steps through the bubble's sections in the same order in which
                    // calculateBubbleHeight adds them.
                    int drawY = curY + 6;
                    
                    // Sender nickname (shown above text, like WhatsApp group chat)
                    if (senderTitle != null) {
                        // Pick a stable color based on sender string hash
                        int colorIdx = Math.abs(senderTitle.hashCode()) % SENDER_COLORS.length;
                        
                        // The color index comes from the title's hash, so the same title gets the
                        // same color on every paint.
                        g.setFont(Theme.FONT_CHAT_TITLE);
                        g.setColor(SENDER_COLORS[colorIdx]);
                        
                        // Header text may use the bubble width minus 20 px of padding.
                        int maxTW = bubbleW - 20;
                        // Draw name
                        if (senderPhone != null) {
                            // Draw "Name  phone" on same line; truncate if too wide
                            int phoneW = Theme.FONT_TIMESTAMP.stringWidth(senderPhone);
                            // Space left for the name after the phone and its two-space separator;
                            // if 25 px or less remain, the phone is dropped.
                            int extraSpace = maxTW - phoneW - Theme.FONT_CHAT_TITLE.stringWidth("  ");
                            if (extraSpace > 25) {
                                String displayName = senderTitle;
                                if (Theme.FONT_CHAT_TITLE.stringWidth(displayName) > extraSpace) {
                                    // Removes one character at a time until the text plus "..."
                                    // fits, stopping at 3 characters; every header, quote and
                                    // banner string here is shortened by the same loop.
                                    while (displayName.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(displayName + "...") > extraSpace) {
                                        displayName = displayName.substring(0, displayName.length() - 1);
                                    }
                                    displayName += "...";
                                }
                                g.drawString(displayName, bubbleX + 10, drawY, Graphics.TOP | Graphics.LEFT);
                                // Draw phone right after name on the same line
                                int nameW = Theme.FONT_CHAT_TITLE.stringWidth(displayName + "  ");
                                g.setFont(Theme.FONT_TIMESTAMP);
                                g.setColor(Theme.COLOR_TEXT_MUTED);
                                g.drawString(senderPhone, bubbleX + 10 + nameW, drawY + 1, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Not enough room — draw name only, no phone
                                String displayName = (senderTitle.indexOf("Participante") >= 0) ? senderPhone : senderTitle;
                                // With the phone dropped, the name alone may use the full header
                                // width.
                                if (Theme.FONT_CHAT_TITLE.stringWidth(displayName) > maxTW) {
                                    while (displayName.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(displayName + "...") > maxTW) {
                                        displayName = displayName.substring(0, displayName.length() - 1);
                                    }
                                    displayName += "...";
                                }
                                g.drawString(displayName, bubbleX + 10, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            String displayName = senderTitle;
                            if (Theme.FONT_CHAT_TITLE.stringWidth(displayName) > maxTW) {
                                while (displayName.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(displayName + "...") > maxTW) {
                                    displayName = displayName.substring(0, displayName.length() - 1);
                                }
                                displayName += "...";
                            }
                            g.drawString(displayName, bubbleX + 10, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        drawY += getSenderHeaderHeight(msg);
                    }

                    if (hasQuote) {
                        // The card is inset 8 px on each side of the bubble, with a 4 px accent
                        // bar along its left edge.
                        int qx = bubbleX + 8;
                        int qy = drawY;
                        int qw = bubbleW - 16;
                        int qh = getQuoteCardHeight(msg);

                        g.setColor(isMe ? 0x00D0EEBA : 0x00F0F0F0);
                        g.fillRoundRect(qx, qy, qw, qh, 6, 6);
                        g.setColor(Theme.COLOR_PRIMARY_TEAL);
                        g.fillRoundRect(qx, qy, 4, qh, 2, 2);

                        int qtx = qx + 8;
                        // Text starts 8 px inside the card, and 14 px of the card's width is kept
                        // as padding.
                        int qtw = qw - 14;
                        g.setFont(Theme.FONT_CHAT_TITLE);
                        g.setColor(Theme.COLOR_PRIMARY_TEAL);
                        // The sender row shows the stored quoted sender after formatPhoneNumber,
                        // or a generic label when there is none.
                        String qs = msg.getQuotedSender() != null ? StringUtil.formatPhoneNumber(msg.getQuotedSender()) : "Mensagem";
                        if (Theme.FONT_CHAT_TITLE.stringWidth(qs) > qtw) {
                            while (qs.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(qs + "...") > qtw) {
                                qs = qs.substring(0, qs.length() - 1);
                            }
                            qs += "...";
                        }
                        g.drawString(qs, qtx, qy + 4, Graphics.TOP | Graphics.LEFT);

                        g.setFont(Theme.FONT_TIMESTAMP);
                        g.setColor(0x555555);
                        String qt = msg.getQuotedText() != null ? msg.getQuotedText() : "";
                        // Newlines become spaces so the quoted text stays on one row.
                        if (qt.indexOf('\n') >= 0) {
                            qt = qt.replace('\n', ' ');
                        }
                        if (Theme.FONT_TIMESTAMP.stringWidth(qt) > qtw) {
                            while (qt.length() > 3 && Theme.FONT_TIMESTAMP.stringWidth(qt + "...") > qtw) {
                                qt = qt.substring(0, qt.length() - 1);
                            }
                            qt += "...";
                        }
                        // The second row sits below the sender row plus 2 px, as
                        // getQuoteCardHeight counts it.
                        g.drawString(qt, qtx, qy + 4 + Theme.FONT_CHAT_TITLE.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

                        drawY += qh + getQuoteCardGap(msg);
                    }

                    if (msg.hasImage()) {
                        // The image and the placeholder are inset 10 px; the placeholder width is
                        // capped by the bubble's inner width.
                        int maxIW = bubbleW - 20;
                        int ix = bubbleX + 10;
                        int iy = drawY;
                        
                        Image imgToDraw = msg.getImage();
                        if (imgToDraw != null) {
                            g.drawImage(imgToDraw, ix, iy, Graphics.TOP | Graphics.LEFT);
                            // A loaded image advances drawY by its height plus 6 px, as
                            // getImageBlockHeight measured.
                            drawY += imgToDraw.getHeight() + 6;
                        } else {
                            int placeholderW = getImageBlockWidth(msg, maxIW);
                            // The 80 px matches the placeholder height in getImageBlockHeight.
                            int placeholderH = 80;
                            
                            g.setColor(isMe ? 0x00D2EDB5 : 0x00EFEFEF);
                            g.fillRoundRect(ix, iy, placeholderW, placeholderH, 6, 6);
                            g.setColor(isMe ? 0x00B2CF95 : 0x00D5D5D5);
                            g.drawRoundRect(ix, iy, placeholderW, placeholderH, 6, 6);
                            
                            g.setFont(Theme.FONT_TIMESTAMP);
                            if (msg.isImageFailed()) {
                                g.setColor(Theme.COLOR_TEXT_MUTED);
                                String failed = "Imagem indisponível";
                                g.drawString(failed, ix + placeholderW / 2, iy + (placeholderH - Theme.FONT_TIMESTAMP.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.setColor(Theme.COLOR_PRIMARY_TEAL);
                                String loading = "Carregando imagem...";
                                g.drawString(loading, ix + placeholderW / 2, iy + (placeholderH - Theme.FONT_TIMESTAMP.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                                // Runs only for bubbles inside the visibility check, so off-screen
                                // images are not requested; repeat calls while a fetch runs are
                                // ignored. The width sent is the full inner maximum, not this
                                // bubble's width.
                                requestImageLoad(msg, maxBubbleWidth - 20);
                            }
                            drawY += placeholderH + 6;
                        }
                    }
                    
                    // Draw caption/message text
                    if (lineCount > 0) {
                        g.setFont(font);
                        g.setColor(Theme.COLOR_TEXT_MAIN);
                        for (int li = 0; li < lineCount; li++) {
                            String lLine = (String) lines.elementAt(li);
                            // Rows are lineHeight + 2 apart, the spacing textHeight assumes in
                            // calculateBubbleHeight.
                            g.drawString(lLine, bubbleX + 10, drawY + (li * (lineHeight + 2)), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    
                    // draw tiny timestamp and status tick at bottom
                    if (timeWidth > 0) {
                        String t = StringUtil.formatMessageTime(msg.getTimestamp());
                        // The time sits at the bottom right, 5 px above the bubble's bottom edge
                        // and 10 px from its right edge, whether it shares the last text row or
                        // has its own.
                        int tY = curY + bubbleH - Theme.FONT_TIMESTAMP.getHeight() - 5;
                        int tX = bubbleX + bubbleW - 10 - timeWidth;
                        g.setFont(Theme.FONT_TIMESTAMP);
                        g.setColor(isMe ? 0x667766 : Theme.COLOR_TEXT_MUTED);
                        g.drawString(t, tX, tY, Graphics.TOP | Graphics.LEFT);
                        
                        if (isMe) {
                            // The ticks start 3 px after the time text, inside the 16 px that
                            // getTimeWidth reserved.
                            drawStatusTicks(g, tX + Theme.FONT_TIMESTAMP.stringWidth(t) + 3, tY + (Theme.FONT_TIMESTAMP.getHeight() - 8), msg.getStatus());
                        }
                    }
                }
                
                // Each bubble plus a 6 px gap, matching the totals measured above.
                curY += bubbleH + 6;
            }
        }
        
        // Restore global bounds clip non-dependent frame elements
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        
        // Draw Reply Banner overlay
        if (isReplying && replyingToMessage != null) {
            // The banner sits directly above the input bar, in the space removed from the
            // viewport.
            int by = h - inputHeight - replyBannerHeight;
            g.setColor(0xEEEEEE);
            g.fillRect(0, by, w, replyBannerHeight);
            g.setColor(Theme.COLOR_DIVIDER);
            g.drawLine(0, by, w, by);
            
            // Accent vertical bar
            g.setColor(Theme.COLOR_ACCENT_GREEN);
            g.fillRect(10, by + 3, 3, replyBannerHeight - 6);
            
            // Respond line labels
            int rowH = Theme.FONT_CHAT_TITLE.getHeight();
            g.setFont(Theme.FONT_CHAT_TITLE);
            g.setColor(Theme.COLOR_PRIMARY_TEAL);
            // Resolve reply sender display
            String rsender;
            // The sender name is chosen in this order: own message, sender name, formatted
            // participant, then the contact's name; promptTextInput and sendMessage use the same
            // order.
            if (replyingToMessage.isFromMe()) {
                rsender = "Você";
            } else {
                String rsn = replyingToMessage.getSenderName();
                if (rsn != null && rsn.length() > 0) {
                    rsender = rsn;
                } else if (replyingToMessage.getParticipant() != null) {
                    rsender = StringUtil.formatPhoneNumber(replyingToMessage.getParticipant());
                } else {
                    rsender = contact.getName();
                }
            }
            rsender = StringUtil.formatPhoneNumber(rsender);
            // Title and preview are limited to the width minus 50, which leaves room for the [X]
            // mark on the right.
            int maxReplyW = w - 50;
            // The null check covers a contact with no name; in that case the title row is skipped.
            if (rsender != null) {
                String replyTitle = "Respondendo a " + rsender;
                if (Theme.FONT_CHAT_TITLE.stringWidth(replyTitle) > maxReplyW) {
                    while (replyTitle.length() > 3 && Theme.FONT_CHAT_TITLE.stringWidth(replyTitle + "...") > maxReplyW) {
                        replyTitle = replyTitle.substring(0, replyTitle.length() - 1);
                    }
                    replyTitle += "...";
                }
                g.drawString(replyTitle, 18, by + 3, Graphics.TOP | Graphics.LEFT);
            }
            
            g.setFont(Theme.FONT_TIMESTAMP);
            g.setColor(0x666666);
            // The preview uses the raw message text; a message with null text shows no preview
            // row.
            String previewStr = replyingToMessage.getText();
            if (previewStr != null) {
                if (previewStr.indexOf('\n') >= 0) {
                    previewStr = previewStr.replace('\n', ' ');
                }
                int maxReplyViewW = w - 50;
                if (Theme.FONT_TIMESTAMP.stringWidth(previewStr) > maxReplyViewW) {
                    while (previewStr.length() > 3 && Theme.FONT_TIMESTAMP.stringWidth(previewStr + "...") > maxReplyViewW) {
                        previewStr = previewStr.substring(0, previewStr.length() - 1);
                    }
                    previewStr += "...";
                }
                g.drawString(previewStr, 18, by + 3 + rowH + 1, Graphics.TOP | Graphics.LEFT);
            }
            
            // Cancel close mark
            g.setFont(Theme.FONT_CHAT_TITLE);
            g.setColor(0x00888888);
            // The [X] is only a drawn label; pointerPressed treats any tap in the banner's
            // rightmost 35 px as cancel.
            g.drawString("[X]", w - 12, by + (replyBannerHeight - rowH) / 2, Graphics.RIGHT | Graphics.TOP);
        }
        
        // Draw Bottom CHat Input
        int barY = h - inputHeight;
        g.setColor(0xF0F0F0);
        g.fillRect(0, barY, w, inputHeight);
        g.setColor(Theme.COLOR_DIVIDER);
        g.drawLine(0, barY, w, barY);
        
        // Input pill Box
        g.setColor(Theme.COLOR_WHITE);
        g.fillRoundRect(10, barY + 4, w - 20, inputHeight - 8, 15, 15);
        g.setColor(Theme.COLOR_DIVIDER);
        g.drawRoundRect(10, barY + 4, w - 20, inputHeight - 8, 15, 15);
        
        // Hint priority is recording, then selection, then a pending reply, then the default
        // prompt.
        g.setColor(isRecordingAudio ? 0xCC0000 : Theme.COLOR_TEXT_MUTED);
        g.setFont(Theme.FONT_CHAT_MSG);
        
        if (isRecordingAudio) {
            g.drawString("Gravando PTT... OK para enviar", 22, barY + 9, Graphics.TOP | Graphics.LEFT);
        } else if (selectedMessageIndex != -1) {
            g.drawString("Msg selecionada (OK: Responder)", 22, barY + 9, Graphics.TOP | Graphics.LEFT);
        } else if (isReplying) {
            g.drawString("Pressione OK para responder...", 22, barY + 9, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("Pressione OK para digitar...", 22, barY + 9, Graphics.TOP | Graphics.LEFT);
        }

        // Draw Header LAST
        String cName = contact.getName();
        // Uses the JID's user part when the name is blank or contains either of the two dot
        // characters.
        if (cName == null || cName.trim().length() == 0 
                || cName.indexOf('\u2219') >= 0
                || cName.indexOf('\u00B7') >= 0) {
            cName = contact.getJid().getUser();
        }
        cName = StringUtil.formatPhoneNumber(cName);
        String status = getHeaderSubtitle();
        // The header is drawn last, on top of everything else.
        Theme.drawWhatsAppHeader(g, w, this.headerHeight, cName, status);
    }

    /**
     * Subtitle priority is recording, selection, the group hint, then the formatted number when
     * the contact's name is something else, and otherwise "online". For example, the name Ana with
     * a numeric user part shows the formatted number, while a name equal to that number shows
     * "online".
     */
    private String getHeaderSubtitle() {
        if (isRecordingAudio) return "Gravando audio...";
        if (selectedMessageIndex != -1) return "1 selecionada";
        if (isGroupChat()) return "toque para dados do grupo";
        // Mostrar número de telefone abaixo do nome
        String phone = contact != null && contact.getJid() != null ? contact.getJid().getUser() : null;
        if (phone != null && phone.length() > 0) {
            String formatted = StringUtil.formatPhoneNumber(phone);
            String cname = contact.getName();
            // Mostra o número somente se o contato tem um nome diferente do número
            if (cname != null && !cname.equals(phone) && !cname.equals(formatted)) {
                return formatted;
            }
        }
        return "online";
    }

    // Helper to word-wrap strings to a maximum width
    private Vector wrapText(String text, Font font, int maxWidth) {
        Vector result = new Vector();
        if (text == null) return result;
        
        int len = text.length();
        int startIdx = 0;
        
        while (startIdx < len) {
            int endIdx = startIdx;
            int lastSpace = -1;
            
            while (endIdx < len) {
                char c = text.charAt(endIdx);
                // A newline ends the line without being consumed; the skip after the line is added
                // moves past it.
                if (c == '\n') {
                    break; // Line break
                }
                
                if (c == ' ') {
                    lastSpace = endIdx;
                }
                
                int w = font.substringWidth(text, startIdx, endIdx + 1 - startIdx);
                if (w > maxWidth) {
                    // Requiring lastSpace > startIdx means a space at the very start of a line
                    // never produces an empty break.
                    if (lastSpace > startIdx) {
                        endIdx = lastSpace;
                    }
                    break;
                } else {
                    endIdx++;
                }
            }
            
            // A single character wider than maxWidth would make no progress, so one character is
            // taken anyway.
            if (endIdx == startIdx) {
                endIdx = startIdx + 1; // Fallback to avoid loop
            }
            
            // Trimming removes spaces around the break, and consecutive newlines produce an empty
            // row; for example, "a\n\nb" yields "a", "", "b".
            String line = text.substring(startIdx, endIdx).trim();
            result.addElement(line);
            
            startIdx = endIdx;
            // Only one space or newline is skipped here; further spaces start the next line and
            // are trimmed there.
            if (startIdx < len && (text.charAt(startIdx) == ' ' || text.charAt(startIdx) == '\n')) {
                startIdx++;
            }
        }
        
        // Zero-length input produces no rows, so it is returned as the only row and callers always
        // get at least one element.
        if (result.isEmpty()) {
            result.addElement(text); // Fallback
        }
        return result;
    }

    // Interactions
    
    protected void pointerPressed(int x, int y) {
        // Taps are handled in this priority: the cancel area of the reply banner, the input bar, a
        // drawn bubble, then empty list space, which clears the selection.
        int h = getHeight();
        int w = getWidth();
        
        boolean isReplying = replyingToMessage != null;
        if (isReplying) {
            int by = h - inputHeight - replyBannerHeight;
            // The rightmost 35 px of the banner act as the [X] target.
            if (y >= by && y < by + replyBannerHeight && x >= w - 35) {
                replyingToMessage = null;
                repaint();
                return;
            }
        }
        
        // A tap on the input bar replies to the selected message if there is one, otherwise it
        // opens the text box.
        if (y >= h - inputHeight) {
            if (selectedMessageIndex != -1) {
                startReplyToSelected();
            } else {
                promptTextInput();
            }
            return;
        }
        
        // Hit boxes come from the last paint in screen coordinates, and their edges count as
        // inside.
        for (int i = 0; i < renderedBubbleBounds.size(); i++) {
            int[] bounds = (int[]) renderedBubbleBounds.elementAt(i);
            int bx = bounds[0];
            int by = bounds[1];
            int bw = bounds[2];
            int bh = bounds[3];
            int msgIndex = bounds[4];
            
            if (x >= bx && x <= bx + bw && y >= by && y <= by + bh) {
                // A second tap on the selected bubble starts a reply; a first tap only selects it.
                if (selectedMessageIndex == msgIndex) {
                    startReplyToSelected();
                } else {
                    selectedMessageIndex = msgIndex;
                    updateCommandList();
                    repaint();
                }
                return;
            }
        }
        
        // A tap on empty list space clears any selection.
        if (selectedMessageIndex != -1) {
            selectedMessageIndex = -1;
            updateCommandList();
            repaint();
        }
    }
    
    /**
     * UP and DOWN move the selection or scroll 35 px, LEFT and RIGHT page 70 px, FIRE (or raw
     * codes -5 and 10) acts on the current state, and -11 steps back out of a selection or a
     * pending reply.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        
        if (action == UP) {
            // With no selection, UP selects the newest message and scrolls to it rather than
            // scrolling.
            if (selectedMessageIndex == -1) {
                Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
                if (chatMessages != null && !chatMessages.isEmpty()) {
                    selectedMessageIndex = chatMessages.size() - 1;
                    ensureSelectedVisible(selectedMessageIndex, false);
                    updateCommandList();
                    repaint();
                } else {
                    // In an empty chat, UP only scrolls.
                    scrollOffset = Math.max(0, scrollOffset - 35);
                    if (scrollOffset <= 20 && hasMoreOlder && !isLoadingOlder) {
                        loadOlderMessagesIfNeeded();
                    }
                    repaint();
                }
            } else {
                // While the selected bubble's top is still above the viewport, UP scrolls 35 px
                // toward it instead of moving the selection, so a tall bubble is revealed in
                // steps. For example, with the top at 400 and scroll at 480 the limit is 390, and
                // scroll goes 445, 410, 390 before the selection moves.
                int[] bounds = getBubbleYandH(selectedMessageIndex);
                if (bounds != null) {
                    int currentSelY = bounds[0];
                    int minScroll = Math.max(0, currentSelY - 10);
                    if (scrollOffset > minScroll + 5) {
                        scrollOffset = Math.max(minScroll, scrollOffset - 35);
                        // Only load older if we are currently at our local minimum scroll and have more items
                        if (scrollOffset <= 20 && hasMoreOlder && !isLoadingOlder) {
                            loadOlderMessagesIfNeeded();
                        }
                        repaint();
                        return;
                    }
                }
                
                // Moving to index 0 also asks for the older page; at index 0, UP only asks for it.
                if (selectedMessageIndex > 0) {
                    selectedMessageIndex--;
                    ensureSelectedVisible(selectedMessageIndex, false);
                    if (selectedMessageIndex == 0) {
                        loadOlderMessagesIfNeeded();
                    }
                    repaint();
                } else {
                    loadOlderMessagesIfNeeded();
                }
            }
        } else if (action == DOWN) {
            if (selectedMessageIndex != -1) {
                // Viewport height including the banner reduction, as in paint.
                int contentHeight = getHeight() - headerHeight - inputHeight - (replyingToMessage != null ? replyBannerHeight : 0);
                int[] bounds = getBubbleYandH(selectedMessageIndex);
                if (bounds != null) {
                    int currentSelBottom = bounds[0] + bounds[1];
                    // DOWN scrolls until the selected bubble's bottom is in view, with a 10 px
                    // margin, before it moves the selection.
                    int maxScroll = Math.max(0, currentSelBottom - contentHeight + 10);
                    if (scrollOffset < maxScroll - 5) {
                        scrollOffset = Math.min(maxScroll, scrollOffset + 35);
                        repaint();
                        return;
                    }
                }
                
                Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
                if (chatMessages != null && selectedMessageIndex < chatMessages.size() - 1) {
                    selectedMessageIndex++;
                    ensureSelectedVisible(selectedMessageIndex, true);
                    repaint();
                } else {
                    // DOWN past the newest message clears the selection.
                    selectedMessageIndex = -1;
                    updateCommandList();
                    repaint();
                }
            } else {
                // Without a selection, DOWN scrolls 35 px, capped with the total height from the
                // last paint and the viewport less the banner.
                int contentHeight = getHeight() - headerHeight - inputHeight;
                int banner = replyingToMessage != null ? replyBannerHeight : 0;
                int maxScroll = Math.max(0, totalContentHeight - (contentHeight - banner) + 10);
                scrollOffset = Math.min(maxScroll, scrollOffset + 35);
                repaint();
            }
        } else if (action == LEFT) {
            // LEFT pages up 70 px and, like UP, requests older history near the top.
            scrollOffset = Math.max(0, scrollOffset - 70);
            if (scrollOffset <= 20 && hasMoreOlder && !isLoadingOlder) {
                loadOlderMessagesIfNeeded();
            }
            repaint();
        } else if (action == RIGHT) {
            int contentHeight = getHeight() - headerHeight - inputHeight;
            int banner = replyingToMessage != null ? replyBannerHeight : 0;
            int maxScroll = Math.max(0, totalContentHeight - (contentHeight - banner) + 10);
            scrollOffset = Math.min(maxScroll, scrollOffset + 70);
            repaint();
        } else if (action == FIRE || keyCode == -5 || keyCode == 10) {
            // FIRE within 600 ms of the canvas opening is ignored.
            if (System.currentTimeMillis() - screenOpenTime < 600) {
                return;
            }
            
            // Priority is stopping a recording, then replying to the selection, then opening the
            // text box.
            if (isRecordingAudio) {
                toggleVoiceRecording();
            } else if (selectedMessageIndex != -1) {
                startReplyToSelected();
            } else {
                promptTextInput();
            }
        } else if (keyCode == -11) { // CLR / BACK
            // Clears the selection first, then a pending reply; with neither it does nothing,
            // unlike backCmd, which then leaves the screen.
            if (selectedMessageIndex != -1) {
                selectedMessageIndex = -1;
                updateCommandList();
                repaint();
            } else if (replyingToMessage != null) {
                replyingToMessage = null;
                repaint();
            }
        }
    }

    /**
     * Recomputes a bubble's top and height in content coordinates before scrolling, following
     * paint's layout: 10 px top, the indicator while loading, then each bubble plus 6 px. It
     * returns null for an index outside the store. For example, with bubbles of 28 and 42 px,
     * index 1 has top 10 + 28 + 6 = 44 and height 42.
     */
    private int[] getBubbleYandH(int index) {
        Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
        if (chatMessages == null || index < 0 || index >= chatMessages.size()) return null;
        
        Font font = Theme.FONT_CHAT_MSG;
        int bubbleMaxWidth = getWidth() - 50;
        int curY = 10;
        if (isLoadingOlder) curY += OLDER_LOADING_INDICATOR_H;
        
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage msg = (ChatMessage) chatMessages.elementAt(i);
            int bh = calculateBubbleHeight(msg, font, bubbleMaxWidth);
            
            if (i == index) {
                return new int[]{curY, bh};
            }
            curY += bh + 6;
        }
        return null;
    }

    /**
     * Adjusts scrollOffset so the bubble at index is visible with a 10 px margin. A bubble taller
     * than the viewport aligns by its top when moving down and by its bottom when moving up; a
     * shorter one scrolls only when it is partly out of view. For example, with a 210 px viewport,
     * a bubble at 44 to 86 and scroll 0 needs no change.
     */
    private void ensureSelectedVisible(int index, boolean scrollingDown) {
        int[] bounds = getBubbleYandH(index);
        if (bounds == null) return;
        
        int bubbleY = bounds[0]; // bubble Y relative to the top of the scrollable content
        int bubbleH = bounds[1];
        
        int viewportHeight = getHeight() - headerHeight - inputHeight - (replyingToMessage != null ? replyBannerHeight : 0);
        
        if (bubbleH > viewportHeight) {
            if (scrollingDown) {
                scrollOffset = Math.max(0, bubbleY - 10);
            } else {
                scrollOffset = Math.max(0, bubbleY + bubbleH - viewportHeight + 10);
            }
        } else {
            if (bubbleY < scrollOffset) {
                scrollOffset = Math.max(0, bubbleY - 10);
            } else if (bubbleY + bubbleH > scrollOffset + viewportHeight) {
                // This value is not capped here; the next paint clamps it to the maximum.
                scrollOffset = bubbleY + bubbleH - viewportHeight + 10;
            }
        }
    }

    /**
     * Turns the selection into a pending reply and opens the text box; the selection is cleared
     * first, so the normal command set returns.
     */
    private void startReplyToSelected() {
        Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
        // An index left over from a store that has since shrunk is ignored.
        if (selectedMessageIndex >= 0 && selectedMessageIndex < chatMessages.size()) {
            replyingToMessage = (ChatMessage) chatMessages.elementAt(selectedMessageIndex);
            selectedMessageIndex = -1;
            updateCommandList();
            promptTextInput();
        }
    }

    /**
     * Builds a TextBox titled with the contact or the reply target and switches the display to it;
     * both of its commands return the display to this canvas.
     */
    private void promptTextInput() {
        String cName = contact.getName();
        if (cName == null || cName.trim().length() == 0
                || cName.indexOf('\u2219') >= 0
                || cName.indexOf('\u00B7') >= 0) {
            cName = contact.getJid().getUser();
        }
        cName = StringUtil.formatPhoneNumber(cName);
        String title = "Mensagem para " + cName;
        if (replyingToMessage != null) {
            String rsender;
            if (replyingToMessage.isFromMe()) {
                rsender = "Você";
            } else {
                String rsn = replyingToMessage.getSenderName();
                if (rsn != null && rsn.length() > 0) {
                    rsender = rsn;
                } else if (replyingToMessage.getParticipant() != null) {
                    rsender = StringUtil.formatPhoneNumber(replyingToMessage.getParticipant());
                } else {
                    rsender = contact.getName();
                }
            }
            rsender = StringUtil.formatPhoneNumber(rsender);
            title = "Resp a " + rsender;
        }
        
        // Accepts up to 500 characters of any kind of input.
        final TextBox tb = new TextBox(title, "", 500, TextField.ANY);
        Command sBtn = new Command("Enviar", Command.OK, 1);
        Command cBtn = new Command("Cancelar", Command.CANCEL, 2);
        tb.addCommand(sBtn);
        tb.addCommand(cBtn);
        tb.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Only OK sends, and text that is blank after trimming sends nothing. Cancel and
                // blank sends keep the pending reply, so the banner stays.
                if (c.getCommandType() == Command.OK) {
                    String val = tb.getString().trim();
                    if (val.length() > 0) {
                        // The reply target is read when sending and cleared afterwards, so one
                        // reply applies to exactly one message.
                        sendMessage(val, replyingToMessage);
                        replyingToMessage = null;
                    }
                }
                controller.setDisplayable(ConversationCanvas.this);
            }
        });
        controller.setDisplayable(tb);
    }

    /**
     * Adds the outgoing message to the store, the contact order and the SD card log first, redraws
     * at the bottom, then sends on a background thread. Nothing here changes the local copy after
     * the send.
     */
    private void sendMessage(final String text, final ChatMessage quotedMsg) {
        long timestamp = System.currentTimeMillis();
        // Keep timestamps strictly increasing so local messages stay in order
        Vector existing = ChatStore.getInstance().getMessages(contact.getJid());
        if (existing != null && !existing.isEmpty()) {
            ChatMessage last = (ChatMessage) existing.lastElement();
            // For example, a last stored timestamp of 5000 with the clock at 4200 gives 6000 for
            // the new message, so it sorts after the last one.
            if (last != null && last.getTimestamp() >= timestamp) {
                timestamp = last.getTimestamp() + 1000;
            }
        }
        
        // The local ID comes from the adjusted timestamp, so it differs from the ID derived the
        // same way for the last stored message.
        final String id = "msg_" + timestamp;
        ChatMessage msg = new ChatMessage(id, contact.getJid(), text, timestamp, true);
        if (quotedMsg != null) {
            // Quote fields are copied from the replied message, with the same sender fallback the
            // banner uses.
            msg.setQuotedId(quotedMsg.getId());
            msg.setQuotedText(quotedMsg.getText());
            String rsender;
            if (quotedMsg.isFromMe()) {
                rsender = "Você";
            } else {
                String rsn = quotedMsg.getSenderName();
                if (rsn != null && rsn.length() > 0) {
                    rsender = rsn;
                } else if (quotedMsg.getParticipant() != null) {
                    rsender = StringUtil.formatPhoneNumber(quotedMsg.getParticipant());
                } else {
                    rsender = contact.getName();
                }
            }
            rsender = StringUtil.formatPhoneNumber(rsender);
            msg.setQuotedSender(rsender);
        }
        
        ChatStore.getInstance().addMessage(msg);
        ChatStore.getInstance().bumpContactToTop(contact.getJid(), text);
        SDCardMessageStore.getInstance().appendMessage(msg);
        
        scrollOffset = 99999; // Snap viewport down to new content
        repaint();
        
        new Thread(new Runnable() {
            public void run() {
                // Runs the bridge send off the UI thread with the same quoted message.
                BaileysBridgeClient.getInstance().sendMessage(contact.getJid().getRawString(), text, quotedMsg);
            }
        }).start();
    }

    /**
     * Dispatches soft commands by identity against the fields created in the constructor.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == sendCmd) {
            promptTextInput();
        } else if (c == selectCmd) {
            Vector chatMessages = ChatStore.getInstance().getMessages(contact.getJid());
            if (chatMessages != null && !chatMessages.isEmpty()) {
                // selectCmd starts the selection at the newest message, as UP does.
                selectedMessageIndex = chatMessages.size() - 1;
                ensureSelectedVisible(selectedMessageIndex, false);
                updateCommandList();
                repaint();
            }
        } else if (c == replyCmd) {
            startReplyToSelected();
        } else if (c == cancelSelectCmd) {
            selectedMessageIndex = -1;
            updateCommandList();
            repaint();
        } else if (c == voiceCmd) {
            toggleVoiceRecording();
        } else if (c == backCmd) {
            // backCmd steps out of a selection, then out of a pending reply, and only then leaves
            // for the chat list.
            if (selectedMessageIndex != -1) {
                selectedMessageIndex = -1;
                updateCommandList();
                repaint();
            } else if (replyingToMessage != null) {
                replyingToMessage = null;
                repaint();
            } else {
                controller.showChatList();
            }
        }
    }

    /**
     * Switches between starting and stopping on the shared VoiceAudioEngine. The flag is set
     * before the engine call so the red hint shows at once, and this canvas is passed as the
     * listener for onRecordFinished and onRecordError.
     */
    private void toggleVoiceRecording() {
        VoiceAudioEngine rec = VoiceAudioEngine.getInstance();
        if (!rec.isRecording()) {
            isRecordingAudio = true;
            repaint();
            rec.startRecording(this);
        } else {
            isRecordingAudio = false;
            repaint();
            rec.stopRecording(this);
        }
    }

    public void onRecordFinished(final byte[] audioData) {
        // Empty or null audio is dropped. Otherwise a local voice message is added with the same
        // increasing-timestamp rule as sendMessage, and the bytes are uploaded on a background
        // thread. The recording flag is not touched here; toggleVoiceRecording or onRecordError
        // clears it.
        if (audioData != null && audioData.length > 0) {
            long timestamp = System.currentTimeMillis();
            Vector existing = ChatStore.getInstance().getMessages(contact.getJid());
            if (existing != null && !existing.isEmpty()) {
                ChatMessage last = (ChatMessage) existing.lastElement();
                if (last != null && last.getTimestamp() >= timestamp) {
                    timestamp = last.getTimestamp() + 1000;
                }
            }
            
            final String localId = "audio_" + timestamp;
            ChatMessage audioMsg = new ChatMessage(localId, contact.getJid(), "🎧 Mensagem de Voz", timestamp, true);
            ChatStore.getInstance().addMessage(audioMsg);
            ChatStore.getInstance().bumpContactToTop(contact.getJid(), "🎧 Mensagem de Voz");
            SDCardMessageStore.getInstance().appendMessage(audioMsg);
            
            scrollOffset = 99999;
            repaint();
            
            new Thread(new Runnable() {
                public void run() {
                    BaileysBridgeClient.getInstance().sendAudio(contact.getJid().getRawString(), audioData);
                }
            }).start();
        }
    }

    public void onRecordError(String error) {
        // Clears the recording flag, so the hint and subtitle return to normal and FIRE opens the
        // text box again.
        isRecordingAudio = false;
        repaint();
    }
}
