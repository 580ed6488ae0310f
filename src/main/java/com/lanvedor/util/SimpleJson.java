/*
 * Reads JSON with a Parser that walks a single position through the text, building JsonObject and
 * JsonArray containers on Hashtable and Vector. The containers write themselves back through write
 * and quote. A private NULL marker stands in for JSON null inside both containers; it reads back
 * as null and is written as null. fixMojibake works on its own, rebuilding code points from runs
 * of Latin-1 chars that form UTF-8 byte sequences.
 */
package com.lanvedor.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Small JSON reader and writer for the bridge replies and the registration requests. parse gives
 * a JsonObject, a JsonArray, a String, a Long or Double, a Boolean, or null; malformed text
 * throws IllegalArgumentException.
 */
public class SimpleJson {

    // Hashtable holds no null values, so a JSON null is stored as this marker.
    private static final Object NULL = new Object();

    private SimpleJson() {}

    /**
     * Blank or null text gives null, as does the literal null.
     */
    public static Object parse(String text) {
        // Whitespace-only text stops here, so the Parser, which would throw "ends early", never
        // sees it.
        if (text == null || text.trim().length() == 0) return null;
        Parser p = new Parser(text);
        Object value = p.readValue();
        p.skipSpace();
        // Trailing whitespace is allowed, but any other text after the first value throws, e.g.
        // "{} x" fails at position 3.
        if (p.pos < text.length()) throw p.error("unexpected text");
        return value;
    }

    /**
     * Repairs text whose UTF-8 bytes were read as Latin-1 once too often: "VocÃª" becomes "Você".
     * Only complete UTF-8 sequences made of Latin-1 chars are joined; any other text is returned
     * as it came.
     */
    public static String fixMojibake(String s) {
        if (s == null) return null;
        // Stays null until the first repair, so text that needs none is returned as the same
        // String without a copy.
        StringBuffer out = null;
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            // The lead char sets how many continuation chars must follow: C2–DF one, E0–EF two,
            // F0–F4 three. C0, C1 and F5 upwards never lead.
            int need = (c >= 0xC2 && c <= 0xDF) ? 1 : (c >= 0xE0 && c <= 0xEF) ? 2 : (c >= 0xF0 && c <= 0xF4) ? 3 : 0;
            int cp = -1;
            // A sequence cut short by the end of the string is left as it is.
            if (need > 0 && i + need < len) {
                // Keeps the lead's payload bits (0x1F, 0x0F or 0x07); e.g. 0xC3 gives 3, and with
                // 0xAA that becomes (3<<6)|0x2A = 0xEA, 'ê'.
                cp = c & (0x3F >> need);
                for (int k = 1; k <= need && cp >= 0; k++) {
                    char cc = s.charAt(i + k);
                    // A follower outside 80–BF sets cp to -1, which also ends the loop.
                    cp = (cc < 0x80 || cc > 0xBF) ? -1 : (cp << 6) | (cc & 0x3F);
                }
                // Overlong forms, surrogates and values past U+10FFFF are not UTF-8.
                if ((need == 2 && (cp < 0x800 || (cp >= 0xD800 && cp <= 0xDFFF)))
                        || (need == 3 && (cp < 0x10000 || cp > 0x10FFFF))) {
                    cp = -1;
                }
            }
            if (cp >= 0) {
                // On the first repair, copies the untouched prefix so the buffer holds everything
                // before i.
                if (out == null) out = new StringBuffer(s.substring(0, i));
                // Splits into a surrogate pair, e.g. 0x1F600 - 0x10000 = 0xF600 gives D83D and
                // DE00.
                if (cp > 0xFFFF) {
                    cp -= 0x10000;
                    out.append((char) (0xD800 + (cp >> 10)));
                    out.append((char) (0xDC00 + (cp & 0x3FF)));
                } else {
                    out.append((char) cp);
                }
                i += need + 1;
            } else {
                // Before any repair nothing is copied, because the original string will be
                // returned.
                if (out != null) out.append(c);
                i++;
            }
        }
        return out != null ? out.toString() : s;
    }

    static String write(Object value) {
        // The marker writes as null, so a stored JSON null round-trips.
        if (value == null || value == NULL) return "null";
        if (value instanceof String) return quote((String) value);
        // These types' toString already gives JSON text: numbers and booleans as literals, and the
        // containers as their own serialisation.
        if (value instanceof Boolean || value instanceof Long || value instanceof Integer
                || value instanceof Double || value instanceof JsonObject || value instanceof JsonArray) {
            return value.toString();
        }
        // Any other type is written as its toString text in quotes.
        return quote(value.toString());
    }

    private static String quote(String s) {
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c == '\b') sb.append("\\b");
            else if (c == '\f') sb.append("\\f");
            else if (c < 0x20) {
                String hex = Integer.toHexString(c);
                sb.append("\\u00").append(hex.length() < 2 ? "0" : "").append(hex);
            } else sb.append(c);
        }
        return sb.append('"').toString();
    }

    public static class JsonObject {
        private Hashtable values = new Hashtable();
        // Keys in insertion order, so toString writes them as they were put.
        private Vector keys = new Vector();

        public void put(String key, Object value) {
            if (key == null) return;
            // A repeated key keeps its first place in keys and only replaces the value.
            if (!values.containsKey(key)) keys.addElement(key);
            values.put(key, value != null ? value : NULL);
        }

        private Object get(String key) {
            Object v = key != null ? values.get(key) : null;
            // A missing key and a stored JSON null both read as null.
            return v == NULL ? null : v;
        }

        public String getString(String key) {
            Object v = get(key);
            // Any value goes through toString, so a number or a nested object comes back as its
            // text.
            return v != null ? v.toString() : null;
        }

        public boolean getBoolean(String key, boolean def) {
            Object v = get(key);
            return (v instanceof Boolean) ? ((Boolean) v).booleanValue() : def;
        }

        public int getInt(String key, int def) {
            // The cast wraps values beyond the int range, e.g. 4294967297 gives 1.
            return (int) getLong(key, def);
        }

        public long getLong(String key, long def) {
            Object v = get(key);
            if (v instanceof Long) return ((Long) v).longValue();
            // A Double is truncated toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
            if (v instanceof Double) return (long) ((Double) v).doubleValue();
            return def;
        }

        public JsonArray getArray(String key) {
            Object v = get(key);
            return (v instanceof JsonArray) ? (JsonArray) v : null;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("{");
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.elementAt(i);
                if (i > 0) sb.append(',');
                // Reads straight from the Hashtable, so the marker reaches write and prints as
                // null.
                sb.append(quote(key)).append(':').append(write(values.get(key)));
            }
            return sb.append('}').toString();
        }
    }

    public static class JsonArray {
        private Vector items = new Vector();

        public int size() { return items.size(); }

        /**
         * Null when the element at i is not an object.
         */
        public JsonObject getObject(int i) {
            // Throws for an index out of range, as Vector.elementAt does.
            Object v = items.elementAt(i);
            return (v instanceof JsonObject) ? (JsonObject) v : null;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(write(items.elementAt(i)));
            }
            return sb.append(']').toString();
        }
    }

    private static class Parser {
        private String text;
        private int pos = 0;

        Parser(String text) { this.text = text; }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON " + what + " at " + pos);
        }

        /**
         * Every char up to and including space counts as whitespace, control chars included.
         */
        void skipSpace() {
            while (pos < text.length() && text.charAt(pos) <= ' ') pos++;
        }

        private char next() {
            if (pos >= text.length()) throw error("ends early");
            return text.charAt(pos++);
        }

        private void expect(char c) {
            skipSpace();
            if (next() != c) throw error("expected '" + c + "'");
        }

        Object readValue() {
            skipSpace();
            if (pos >= text.length()) throw error("ends early");
            // Peeks only; each sub-reader consumes its own opening char.
            char c = text.charAt(pos);
            if (c == '{') return readObject();
            if (c == '[') return readArray();
            if (c == '"') return readString();
            // Literals match by prefix, so "trueX" reads true and then fails on the leftover text.
            if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            // A leading '+' or '.' falls through to the error.
            if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
            throw error("unexpected '" + c + "'");
        }

        private JsonObject readObject() {
            JsonObject obj = new JsonObject();
            pos++;
            skipSpace();
            // The empty object is handled before the loop, because the loop demands a key; a
            // trailing comma such as {"a":1,} throws.
            if (pos < text.length() && text.charAt(pos) == '}') { pos++; return obj; }
            while (true) {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') throw error("expected a key");
                String key = readString();
                expect(':');
                // For a duplicate key the later value wins, through put.
                obj.put(key, readValue());
                skipSpace();
                char c = next();
                if (c == '}') return obj;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private JsonArray readArray() {
            JsonArray arr = new JsonArray();
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ']') { pos++; return arr; }
            while (true) {
                Object value = readValue();
                // A JSON null is kept as the marker, which getObject returns as null and write
                // prints as null.
                arr.items.addElement(value != null ? value : NULL);
                skipSpace();
                char c = next();
                if (c == ']') return arr;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        private String readString() {
            // Skips the opening quote; raw control chars inside the string are kept as they come.
            pos++;
            StringBuffer sb = new StringBuffer();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = next();
                if (e == 'n') sb.append('\n');
                else if (e == 'r') sb.append('\r');
                else if (e == 't') sb.append('\t');
                else if (e == 'b') sb.append('\b');
                else if (e == 'f') sb.append('\f');
                else if (e == 'u') {
                    if (pos + 4 > text.length()) throw error("short \\u escape");
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException nfe) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                } else if (e == '"' || e == '\\' || e == '/') sb.append(e);
                else throw error("bad escape");
            }
        }

        /**
         * Collects a run of digits, signs, '.', 'e' and 'E' without checking their order and
         * leaves the rest to the library parse, so "1-2" throws "bad number".
         */
        private Object readNumber() {
            int start = pos;
            boolean fraction = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // Any '.', 'e' or 'E' makes a Double, e.g. "1e3" gives 1000.0, while "12" gives a
                // Long.
                if (c == '.' || c == 'e' || c == 'E') fraction = true;
                else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) break;
                pos++;
            }
            String num = text.substring(start, pos);
            try {
                // An integer past the long range throws and is reported as a bad number; it is not
                // read as a Double.
                if (!fraction) return new Long(Long.parseLong(num));
                return new Double(Double.parseDouble(num));
            } catch (NumberFormatException nfe) {
                throw error("bad number");
            }
        }
    }
}
