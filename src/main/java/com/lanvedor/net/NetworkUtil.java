/*
 * Opens HTTP and socket connections with the MIDP Connector, adding BlackBerry transport handling.
 * Off BlackBerry each opener calls Connector.open once with the plain URL. On BlackBerry each
 * opener tries up to four URL suffixes in turn, starting from the mode that last worked. The
 * static preferredMode is shared by all three openers, so a success in one sets the starting mode
 * of the others. A SecurityException ends the rotation at once; other failures move on to the next
 * mode, and the last one is thrown after all four fail.
 */
package com.lanvedor.net;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public class NetworkUtil {
    /**
     * Stays null until the first isBlackBerry call, then caches the result for the MIDlet's
     * lifetime.
     */
    private static Boolean isBb = null;
    /**
     * Index into the four transport modes, 0 to 3, as listed in the trailing comment.
     */
    private static int preferredMode = 0; // 0: wifi, 1: deviceside+wifi, 2: deviceside, 3: direct
    private static final int TOTAL_MODES = 4;

    public static boolean isBlackBerry() {
        if (isBb != null) {
            return isBb.booleanValue();
        }
        boolean bb = false;
        try {
            // The device counts as BlackBerry if the platform string contains "blackberry" or
            // "rim" in any case, or if the blackberry.device property exists at all.
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                String low = platform.toLowerCase();
                if (low.indexOf("blackberry") >= 0 || low.indexOf("rim") >= 0) {
                    bb = true;
                }
            }
            if (!bb) {
                String bbProp = System.getProperty("blackberry.device");
                if (bbProp != null) {
                    bb = true;
                }
            }
        } catch (Throwable t) {}
        isBb = new Boolean(bb);
        return bb;
    }

    /**
     * Appends the transport suffix for mode 0, 1 or 2; mode 3, any other value, and every mode off
     * BlackBerry return the URL unchanged.
     */
    public static String getUrlForMode(String baseUrl, int mode) {
        if (!isBlackBerry()) {
            return baseUrl;
        }
        if (mode == 0) {
            return baseUrl + ";interface=wifi";
        }
        if (mode == 1) {
            return baseUrl + ";deviceside=true;interface=wifi";
        }
        if (mode == 2) {
            return baseUrl + ";deviceside=true";
        }
        return baseUrl;
    }

    public static HttpConnection openHttp(String baseUrl) throws IOException {
        // The one-argument form opens with READ_WRITE access; the second argument of the overload
        // is the access mode, not a transport mode.
        return openHttp(baseUrl, Connector.READ_WRITE);
    }

    public static HttpConnection openHttp(String baseUrl, int mode) throws IOException {
        if (!isBlackBerry()) {
            return (HttpConnection) Connector.open(baseUrl, mode);
        }
        
        IOException lastIOException = null;
        for (int i = 0; i < TOTAL_MODES; i++) {
            // With preferredMode 2 the modes are tried in the order 2, 3, 0, 1.
            int tryMode = (preferredMode + i) % TOTAL_MODES;
            String url = getUrlForMode(baseUrl, tryMode);
            try {
                HttpConnection conn = (HttpConnection) Connector.open(url, mode);
                // Saving the mode that worked lets the next open of any kind start with it.
                preferredMode = tryMode; // Success! Save this mode as preferred
                return conn;
            } catch (IOException io) {
                lastIOException = io;
            } catch (SecurityException se) {
                // A SecurityException means the transport was refused, so it is rethrown and no
                // other mode is tried.
                throw se; // User denied transport
            } catch (Exception e) {
                // Other exceptions are wrapped as IOException, using their message or, if there is
                // none, their class name.
                lastIOException = new IOException(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
        }
        if (lastIOException != null) {
            throw lastIOException;
        }
        throw new IOException("Unable to open HTTP connection");
    }

    /**
     * Also sets the User-Agent, if one is given, and the request method, which defaults to GET
     * when null.
     */
    public static HttpConnection openAndConnect(String baseUrl, String method, String userAgent) throws IOException {
        if (!isBlackBerry()) {
            HttpConnection conn = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            conn.setRequestMethod(method != null ? method : HttpConnection.GET);
            return conn;
        }

        IOException lastIOException = null;
        for (int i = 0; i < TOTAL_MODES; i++) {
            int tryMode = (preferredMode + i) % TOTAL_MODES;
            String url = getUrlForMode(baseUrl, tryMode);
            HttpConnection conn = null;
            try {
                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                conn.setRequestMethod(method != null ? method : HttpConnection.GET);

                // If we are doing a GET/HEAD, we can force the connection to resolve and verify reachability immediately
                if (HttpConnection.GET.equals(method) || HttpConnection.HEAD.equals(method)) {
                    conn.getResponseCode();
                }
                
                preferredMode = tryMode; // Success! Save this mode as preferred
                return conn;
            } catch (IOException io) {
                // The connection that failed is closed before the next mode is tried, so it is not
                // left open.
                if (conn != null) {
                    try { conn.close(); } catch (Exception ex) {}
                }
                lastIOException = io;
            } catch (SecurityException se) {
                if (conn != null) {
                    try { conn.close(); } catch (Exception ex) {}
                }
                throw se; // User denied transport
            } catch (Exception e) {
                if (conn != null) {
                    try { conn.close(); } catch (Exception ex) {}
                }
                lastIOException = new IOException(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
        }
        if (lastIOException != null) {
            throw lastIOException;
        }
        throw new IOException("Unable to connect");
    }

    public static SocketConnection openSocket(String host, int port) throws IOException {
        String baseUrl = "socket://" + host + ":" + port;
        if (!isBlackBerry()) {
            // The third Connector.open argument asks for timeout exceptions on this connection.
            return (SocketConnection) Connector.open(baseUrl, Connector.READ_WRITE, true);
        }

        IOException lastIOException = null;
        for (int i = 0; i < TOTAL_MODES; i++) {
            int tryMode = (preferredMode + i) % TOTAL_MODES;
            String url = getUrlForMode(baseUrl, tryMode);
            try {
                SocketConnection conn = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
                preferredMode = tryMode;
                return conn;
            } catch (IOException io) {
                lastIOException = io;
            } catch (SecurityException se) {
                throw se;
            } catch (Exception e) {
                lastIOException = new IOException(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
        }
        if (lastIOException != null) {
            throw lastIOException;
        }
        throw new IOException("Unable to open socket");
    }
}
