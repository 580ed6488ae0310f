package com.lanvedor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * String helpers that CLDC's String lacks, and the display forms of numbers and times.
 */
public class StringUtil {

    private StringUtil() {}

    /**
     * A Brazilian number, bare or as a user JID with or without a ":device" part, becomes
     * "+55 11 98765-4321" (13 digits) or "+55 11 8765-4321" (12 digits). Anything else, the
     * formatted form included, comes back unchanged, so formatting twice changes nothing.
     */
    public static String formatPhoneNumber(String s) {
        if (s == null) return null;
        String num = s;
        int at = num.indexOf('@');
        if (at >= 0) {
            // Only user JIDs are numbers; group ids and other servers stay as they are.
            if (!"s.whatsapp.net".equals(num.substring(at + 1))) return s;
            num = num.substring(0, at);
        }
        int colon = num.indexOf(':');
        if (colon >= 0) num = num.substring(0, colon);

        int len = num.length();
        if ((len != 12 && len != 13) || !num.startsWith("55")) return s;
        for (int i = 0; i < len; i++) {
            char c = num.charAt(i);
            if (c < '0' || c > '9') return s;
        }
        // The local part has 8 or 9 digits and the hyphen goes before its last four.
        String local = num.substring(4);
        int cut = local.length() - 4;
        return "+55 " + num.substring(2, 4) + " " + local.substring(0, cut) + "-" + local.substring(cut);
    }

    /**
     * True when the text has at least one digit and nothing but digits, spaces and + - ( ).
     */
    public static boolean isNumericOrPhone(String s) {
        if (s == null || s.length() == 0) return false;
        boolean digit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c != ' ' && c != '+' && c != '-' && c != '(' && c != ')') {
                return false;
            }
        }
        return digit;
    }

    /**
     * Local time as HH:mm, or "" for a timestamp of 0 or less.
     */
    public static String formatMessageTime(long ms) {
        if (ms <= 0) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(ms));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * Splits at every occurrence of sep; empty pieces are kept, so "a  b" gives "a", "", "b".
     */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0;
            int idx;
            while ((idx = s.indexOf(sep, start)) != -1) {
                parts.addElement(s.substring(start, idx));
                start = idx + 1;
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Index of the last occurrence of sub in s, or -1.
     */
    public static int lastIndexOf(String s, String sub) {
        if (s == null || sub == null) return -1;
        for (int i = s.length() - sub.length(); i >= 0; i--) {
            if (s.startsWith(sub, i)) return i;
        }
        return -1;
    }
}
