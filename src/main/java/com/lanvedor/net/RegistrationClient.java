/*
 * Runs the two steps of phone registration against the server at AccountStore's base URL.
 * requestCode asks for a verification code and verifyCode submits it. Each call starts its own
 * thread, POSTs a JSON body through NetworkUtil, and reports to the Callback from that thread. A
 * successful verifyCode saves the country code, phone, token and registered flag to AccountStore
 * before it calls onSuccess. Streams and the connection are closed in a finally block whatever the
 * outcome.
 */
package com.lanvedor.net;

import com.lanvedor.storage.AccountStore;
import com.lanvedor.util.SimpleJson;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Registration client for requesting and verifying codes
 * via the v2 registration endpoints.
 */
public class RegistrationClient {

    /**
     * Both methods are called on the request's worker thread, not on the UI thread.
     */
    public interface Callback {
        /**
         * token is null from requestCode. From verifyCode it carries the stored token.
         */
        void onSuccess(String token, String message);
        void onError(String errorMessage);
    }

    private RegistrationClient() {}

    /**
     * Send request to /v2/code for requesting a verification code.
     */
    public static void requestCode(final String cc, final String phone, final String method, final Callback callback) {
        // A new thread per request keeps the blocking HTTP work off the caller's thread; the
        // method returns before the request is sent.
        new Thread(new Runnable() {
            public void run() {
                HttpConnection conn = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    AccountStore account = AccountStore.getInstance();
                    String url = account.getBaseUrl() + "/v2/code";
                    
                    // NetworkUtil picks the BlackBerry transport, or opens the URL as it is on
                    // other devices.
                    conn = NetworkUtil.openHttp(url, Connector.READ_WRITE);
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("User-Agent", SocketConnectionManager.WA_USER_AGENT);
                    conn.setRequestProperty("Content-Type", "application/json");

                    SimpleJson.JsonObject payload = new SimpleJson.JsonObject();
                    payload.put("cc", cc);
                    payload.put("in", phone);
                    // A null method is sent as "sms".
                    payload.put("method", method != null ? method : "sms");
                    payload.put("mcc", "724"); // Brazil
                    payload.put("mnc", "005");
                    payload.put("sim_mcc", "724");
                    payload.put("sim_mnc", "005");

                    // The body is encoded before Content-Length is set, so the header counts
                    // bytes, not chars; "São" is 3 chars but 4 UTF-8 bytes.
                    byte[] data = payload.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                    os = conn.openOutputStream();
                    os.write(data);
                    os.flush();

                    // Reading the response code sends the request; the body is then read to the
                    // end of the stream.
                    int responseCode = conn.getResponseCode();
                    is = conn.openInputStream();
                    String response = readString(is);

                    // Only 200 and 201 count as success; any other code goes to onError with the
                    // raw body.
                    if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_CREATED) {
                        SimpleJson.JsonObject resJson = (SimpleJson.JsonObject) SimpleJson.parse(response);
                        // A null parse result reports "ok". A body that parses to something other
                        // than an object fails the cast and is reported through the catch below.
                        String status = resJson != null ? resJson.getString("status") : "ok";
                        callback.onSuccess(null, "Code requested: " + status);
                    } else {
                        callback.onError("Request code failed (HTTP " + responseCode + "): " + response);
                    }
                } catch (Exception e) {
                    // Any exception, including a parse or cast failure, becomes one error message
                    // with a fixed prefix.
                    callback.onError("Network error: " + e.getMessage());
                } finally {
                    // Each close is in its own try, so a failure closing one stream does not stop
                    // the others from closing.
                    try { if (is != null) is.close(); } catch (Exception e) {}
                    try { if (os != null) os.close(); } catch (Exception e) {}
                    try { if (conn != null) conn.close(); } catch (Exception e) {}
                }
            }
        }).start();
    }

    /**
     * Send request to /v2/register to submit verification code.
     */
    public static void verifyCode(final String cc, final String phone, final String code, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                HttpConnection conn = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    AccountStore account = AccountStore.getInstance();
                    String url = account.getBaseUrl() + "/v2/register";
                    
                    conn = NetworkUtil.openHttp(url, Connector.READ_WRITE);
                    conn.setRequestMethod(HttpConnection.POST);
                    conn.setRequestProperty("User-Agent", SocketConnectionManager.WA_USER_AGENT);
                    conn.setRequestProperty("Content-Type", "application/json");

                    SimpleJson.JsonObject payload = new SimpleJson.JsonObject();
                    payload.put("cc", cc);
                    payload.put("in", phone);
                    // Only the country code, phone and code are sent here, without the network
                    // fields that requestCode sends.
                    payload.put("code", code);

                    byte[] data = payload.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                    os = conn.openOutputStream();
                    os.write(data);
                    os.flush();

                    int responseCode = conn.getResponseCode();
                    is = conn.openInputStream();
                    String response = readString(is);

                    if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_CREATED) {
                        SimpleJson.JsonObject resJson = (SimpleJson.JsonObject) SimpleJson.parse(response);
                        // The token comes from the "token" field, or from "pw" when "token" is
                        // missing or empty.
                        String token = resJson != null ? resJson.getString("token") : null;
                        if (token == null || token.length() == 0) {
                            token = resJson != null ? resJson.getString("pw") : "mock_token_" + System.currentTimeMillis();
                        }

                        // Save account details to the local store
                        account.setCountryCode(cc);
                        account.setPhoneNumber(phone);
                        account.setAuthToken(token);
                        account.setRegistered(true);
                        // The account is saved before onSuccess, so the callback already sees the
                        // stored registration.
                        account.save();

                        callback.onSuccess(token, "Registered successfully!");
                    } else {
                        callback.onError("Verification failed (HTTP " + responseCode + "): " + response);
                    }
                } catch (Exception e) {
                    callback.onError("Network error: " + e.getMessage());
                } finally {
                    try { if (is != null) is.close(); } catch (Exception e) {}
                    try { if (os != null) os.close(); } catch (Exception e) {}
                    try { if (conn != null) conn.close(); } catch (Exception e) {}
                }
            }
        }).start();
    }

    /**
     * Reads until end of stream in chunks of up to 1024 bytes, then decodes the whole body as
     * UTF-8, so a character split between chunks stays whole.
     */
    private static String readString(InputStream is) throws Exception {
        // The whole body is buffered in memory until end of stream before it is decoded.
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            buffer.write(buf, 0, len);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }
}
