package com.lanvedor.protocol;

/**
 * One node attribute. toString gives key='value', the form ProtocolTreeNode.toXmlString writes and
 * SocketConnectionManager.parseAttributes reads back.
 */
public class KeyValue {
    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public String getValue() { return value; }

    public String toString() {
        return key + "='" + (value != null ? value : "") + "'";
    }
}
