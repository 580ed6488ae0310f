package com.lanvedor.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Persist user and account info in RMS
 */
public class AccountStore {

    /**
     * The account data is stored as a single record in this record store, and only record 1 is
     * ever read or written.
     */
    private static final String RS_NAME = "wa_account";

    // Default server configuration
    public static final String BRIDGE_HOST = "bridge.example";
    public static final int BRIDGE_PORT = 443;
    public static final String BRIDGE_PATH = "/server/whatsapp";
    public static final int CALL_PORT = 5223;

    private String countryCode = "55"; 
    private String phoneNumber = "";      
    private String pushName = "BlackBerry User";  
    private String authToken = "";
    // Device ID, randomly generated per install
    private String deviceId = null;
    private boolean registered = false;

    private static AccountStore instance;

    private AccountStore() {
        // Generate device ID immediately; a persisted one replaces it in load()
        deviceId = generateUniqueDeviceId();
        // The constructor's ID is kept, and saved, unless load() finds a stored one. A stored ID
        // that is empty or has an outdated format is replaced and saved.
        load();
    }

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    /**
     * Generate a device ID in wpp_XXXXXX format (six hex digits).
     */
    public static String generateUniqueDeviceId() {
        Random rnd = new Random(System.currentTimeMillis());
        // The mask keeps the low 24 bits, so the value is never negative even when Math.abs
        // returns Integer.MIN_VALUE. The result has at most six hex digits. For example, 0x00AB12
        // gives "ab12", which the loop pads to "00ab12".
        String suffix = Integer.toHexString(Math.abs(rnd.nextInt()) & 0xFFFFFF);
        while (suffix.length() < 6) {
            suffix = "0" + suffix;
        }
        return "wpp_" + suffix;
    }

    /**
     * On any read error the method stops silently. Fields read before the failure keep their new
     * values, and the rest keep whatever they held before.
     */
    public synchronized void load() {
        RecordStore rs = null;
        // Set when the store holds no device ID yet (empty, or a record from before IDs were kept),
        // so the ID held now is saved and the next launch has the same one.
        boolean idMissing = false;
        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            // The read order must match the write order in save(), field for field.
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                countryCode = dis.readUTF();
                phoneNumber = dis.readUTF();
                pushName = dis.readUTF();
                authToken = dis.readUTF();
                // The host and both ports are still read so the stream stays aligned. The
                // constants are used in their place.
                dis.readUTF(); // Skip stored serverHost
                dis.readInt(); // Skip stored serverPort
                dis.readInt(); // Skip stored callPort
                registered = dis.readBoolean();

                // Try to read persisted deviceId (may not exist for older records)
                if (dis.available() > 0) {
                    deviceId = dis.readUTF();
                } else {
                    idMissing = true;
                }
            } else {
                idMissing = true;
            }
        } catch (Exception e) {
            // First run or read error
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }

        // If deviceId is missing, empty, or in an outdated format, replace it
        if (deviceId == null || deviceId.trim().length() == 0 || deviceId.startsWith("bb_") || deviceId.indexOf("bold") >= 0) {
            // The new ID is persisted at once so the next load returns the same value.
            deviceId = generateUniqueDeviceId();
            save(); // persist the newly generated ID so it stays the same
        } else if (idMissing) {
            save();
        }
    }

    /**
     * Writes the whole record again each time. Null fields are written as their defaults, and the
     * device ID is always present.
     */
    public synchronized void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RS_NAME, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(countryCode != null ? countryCode : "");
            dos.writeUTF(phoneNumber != null ? phoneNumber : "");
            dos.writeUTF(pushName != null ? pushName : "BlackBerry User");
            dos.writeUTF(authToken != null ? authToken : "");
            dos.writeUTF(BRIDGE_HOST);
            dos.writeInt(BRIDGE_PORT);
            dos.writeInt(CALL_PORT);
            dos.writeBoolean(registered);

            // Always persist deviceId (never null)
            dos.writeUTF(deviceId != null ? deviceId : generateUniqueDeviceId());

            byte[] data = baos.toByteArray();
            // The first addRecord in an empty store yields record 1, which is the record load()
            // reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    // --- Getters & Setters ---
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getFullJidString() { return countryCode + phoneNumber + "@s.whatsapp.net"; }
    public String getPushName() { return pushName; }
    public void setPushName(String pushName) { this.pushName = pushName; }
    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }
    // The bridge.host, bridge.port and bridge.url system properties point the client at another
    // server; without them the constants above are used.
    public String getServerHost() { return setting("bridge.host", BRIDGE_HOST); }
    public int getServerPort() { return Integer.parseInt(setting("bridge.port", String.valueOf(BRIDGE_PORT))); }
    public String getServerPath() { return BRIDGE_PATH; }
    public int getCallPort() { return CALL_PORT; }
    public String getBaseUrl() { return setting("bridge.url", "https://" + BRIDGE_HOST + BRIDGE_PATH); }

    private static String setting(String name, String def) {
        String value = System.getProperty(name);
        return (value != null && value.length() > 0) ? value : def;
    }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public boolean isRegistered() { return registered; }
    public void setRegistered(boolean registered) { this.registered = registered; }
}
