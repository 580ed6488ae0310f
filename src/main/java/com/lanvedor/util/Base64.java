/*
 * Encodes bytes to Base64 three input bytes at a time, each group giving four output chars; a null
 * array gives "".
 */
package com.lanvedor.util;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64() {}

    public static String encode(byte[] data) {
        if (data == null) return "";
        // Sized exactly: 4 chars per started group of 3, e.g. 4 bytes give (4+2)/3*4 = 8.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            sb.append(ALPHABET.charAt(b0 >> 2));
            sb.append(ALPHABET.charAt(((b0 & 0x03) << 4) | (b1 >> 4)));
            // A missing second or third byte is read as 0 for the shifts, and its place is written
            // as '=', so one final byte ends in "==".
            sb.append(i + 1 < data.length ? ALPHABET.charAt(((b1 & 0x0F) << 2) | (b2 >> 6)) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(b2 & 0x3F) : '=');
        }
        return sb.toString();
    }
}
