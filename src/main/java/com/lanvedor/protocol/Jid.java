/*
 * Holds an address as a user part and a server part joined as "user@server", and builds one from a
 * string by splitting at its first '@'. A string with no '@' becomes the user part on the user
 * domain. Equality and hashing compare only the joined string, so two Jids built different ways
 * are equal whenever they join to the same text.
 */
package com.lanvedor.protocol;

public class Jid {

    public static final String DOMAIN_USER = "s.whatsapp.net";
    public static final String DOMAIN_GROUP = "g.us";
    public static final String DOMAIN_SERVER = "s.whatsapp.net";

    private String user;
    private String server;
    private String rawString;

    /**
     * Both parts are trimmed, and a null server falls back to the user domain. An empty user
     * leaves only the server in the joined form, e.g. ("", "g.us") gives "g.us".
     */
    public Jid(String userPart, String serverPart) {
        this.user = (userPart != null) ? userPart.trim() : "";
        this.server = (serverPart != null) ? serverPart.trim() : DOMAIN_USER;
        this.rawString = (user.length() > 0) ? user + "@" + server : server;
    }

    public static Jid of(String jidString) {
        if (jidString == null || jidString.length() == 0) {
            return new Jid("", DOMAIN_USER);
        }
        int atSign = jidString.indexOf('@');
        if (atSign != -1) {
            String u = jidString.substring(0, atSign);
            String s = jidString.substring(atSign + 1);
            return new Jid(u, s);
        } else {
            return new Jid(jidString, DOMAIN_USER);
        }
    }

    public String getUser() { return user; }
    public String getServer() { return server; }
    public String getRawString() { return rawString; }
    /**
     * Exact, case-sensitive match against the trimmed server part.
     */
    public boolean isGroup() { return DOMAIN_GROUP.equals(server); }

    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof Jid)) { return false; }
        Jid other = (Jid) obj;
        return this.rawString.equals(other.rawString);
    }

    public int hashCode() { return rawString.hashCode(); }
    public String toString() { return rawString; }
}
