/*
 * Shared colours, fonts and a header painter for the canvas screens. getHeaderHeight derives a bar
 * height from font metrics. The header methods fill a teal bar and draw a white title and an
 * optional light-green subtitle, each cut to fit with "...". They finish with a darker line along
 * the bar's bottom edge.
 */
package com.lanvedor.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Theme {
    // Cores
    public static final int COLOR_PRIMARY_TEAL = 0x075E54;     // Escuro/Header
    public static final int COLOR_ACCENT_GREEN = 0x25D366;     // Verde brilhante
    public static final int COLOR_HEADER_DARK = 0x128C7E;
    public static final int COLOR_BG_WALLPAPER = 0xECE5DD;     // Fundo da conversa bege
    public static final int COLOR_LIST_BG = 0xF8F9FA;          // Cinza muito claro de lista
    public static final int COLOR_DIVIDER = 0xE0E0E0;          // Divisor suave
    public static final int COLOR_BUBBLE_OUT = 0xDCF8C6;       // Fundo verde claro mensagem enviada
    public static final int COLOR_BUBBLE_IN = 0xFFFFFF;        // Mensagem recebida branca
    public static final int COLOR_TEXT_MAIN = 0x111111;        // Texto principal
    public static final int COLOR_TEXT_MUTED = 0x777777;       // Texto secundário
    public static final int COLOR_WHITE = 0xFFFFFF;
    public static final int COLOR_SELECTION = 0xD0E8E4;        // Item de lista selecionado
    public static final int COLOR_BADGE_BG = 0x067A46;         // Badge não lidas
    public static final int COLOR_BADGE_TEXT = 0xFFFFFF;

    // Fontes
    public static final Font FONT_HEADER_TITLE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * All fonts are fetched once when the class loads. FONT_TIMESTAMP also serves as the header
     * subtitle font.
     */
    public static final Font FONT_CHAT_TITLE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font FONT_CHAT_MSG = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font FONT_TIMESTAMP = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font FONT_BADGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Returns at least 56 with a subtitle and 46 without, or more if the fonts need it. For
     * example, a 20 px title plus a 15 px subtitle plus 18 gives 53, which rounds up to 56. A 30
     * px title with a 20 px subtitle gives 68.
     */
    public static int getHeaderHeight(boolean hasSubtitle) {
        int titleH = FONT_HEADER_TITLE.getHeight();
        if (hasSubtitle) {
            return Math.max(56, titleH + FONT_TIMESTAMP.getHeight() + 18);
        }
        return Math.max(46, titleH + 18);
    }

    /**
     * Desenha o cabeçalho verde padrão do aplicativo WhatsApp.
     */
    public static void drawWhatsAppHeader(Graphics g, int w, String title, String subtitle) {
        // Only a null subtitle selects the shorter height. A blank subtitle gets the taller bar
        // but the single-line layout.
        int h = getHeaderHeight(subtitle != null);
        drawWhatsAppHeader(g, w, h, title, subtitle);
    }

    /**
     * Desenha o cabeçalho verde padrão do aplicativo WhatsApp com altura configurável.
     */
    public static void drawWhatsAppHeader(Graphics g, int w, int h, String title, String subtitle) {
        g.setColor(COLOR_PRIMARY_TEAL);
        g.fillRect(0, 0, w, h);

        int textPadding = 12;
        // Text may use the full width minus 12 px on each side.
        int maxTitleWidth = w - 2 * textPadding;
        int titleH = FONT_HEADER_TITLE.getHeight();
        
        if (subtitle != null && subtitle.trim().length() > 0) {
            // Both lines plus a 2 px gap are centred as one block, but never start above y = 4.
            int totalH = titleH + FONT_TIMESTAMP.getHeight() + 2;
            int startY = Math.max(4, (h - totalH) / 2);
            
            // Título Principal
            g.setFont(FONT_HEADER_TITLE);
            g.setColor(COLOR_WHITE);
            String truncTitle = title;
            if (FONT_HEADER_TITLE.stringWidth(truncTitle) > maxTitleWidth) {
                // Drops one character at a time until the text plus "..." fits, but keeps at least
                // 3 characters, so a very narrow bar can still overflow.
                while (truncTitle.length() > 3 && FONT_HEADER_TITLE.stringWidth(truncTitle + "...") > maxTitleWidth) {
                    truncTitle = truncTitle.substring(0, truncTitle.length() - 1);
                }
                truncTitle += "...";
            }
            g.drawString(truncTitle, textPadding, startY, Graphics.LEFT | Graphics.TOP);
            
            // Subtítulo Secundário
            g.setFont(FONT_TIMESTAMP);
            // The subtitle uses the light-green outgoing-bubble colour against the teal bar.
            g.setColor(COLOR_BUBBLE_OUT);
            String truncSub = subtitle;
            if (FONT_TIMESTAMP.stringWidth(truncSub) > maxTitleWidth) {
                while (truncSub.length() > 3 && FONT_TIMESTAMP.stringWidth(truncSub + "...") > maxTitleWidth) {
                    truncSub = truncSub.substring(0, truncSub.length() - 1);
                }
                truncSub += "...";
            }
            g.drawString(truncSub, textPadding, startY + titleH + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            int startY = Math.max(4, (h - titleH) / 2);
            g.setFont(FONT_HEADER_TITLE);
            g.setColor(COLOR_WHITE);
            String truncTitle = title;
            if (FONT_HEADER_TITLE.stringWidth(truncTitle) > maxTitleWidth) {
                while (truncTitle.length() > 3 && FONT_HEADER_TITLE.stringWidth(truncTitle + "...") > maxTitleWidth) {
                    truncTitle = truncTitle.substring(0, truncTitle.length() - 1);
                }
                truncTitle += "...";
            }
            g.drawString(truncTitle, textPadding, startY, Graphics.LEFT | Graphics.TOP);
        }
        
        // Underline/Shadow suave do cabeçalho
        g.setColor(COLOR_HEADER_DARK);
        // Drawn at y = h - 1, so the line sits inside the filled bar rather than below it.
        g.drawLine(0, h - 1, w, h - 1);
    }
}
