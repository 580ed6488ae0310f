/*
 * Models one element of a tree: a tag, attributes, and either child nodes or a byte payload, never
 * both. Every constructor passes through the four-argument one, which rejects a null tag and
 * replaces null attributes with an empty array. Lookups by tag or key scan in order and return the
 * first match. toXmlString renders the node and, recursively, its children back to text.
 */
package com.lanvedor.protocol;

import java.util.Vector;

public class ProtocolTreeNode {

    private String tag;
    private KeyValue[] attributes;
    private ProtocolTreeNode[] children;
    private byte[] data;

    public ProtocolTreeNode(String tag, KeyValue[] attributes) {
        this(tag, attributes, null, null);
    }

    /**
     * The string is encoded with the platform's default charset, while getDataAsString decodes
     * with UTF-8 first.
     */
    public ProtocolTreeNode(String tag, KeyValue[] attributes, String dataStr) {
        this(tag, attributes, null,
             (dataStr != null) ? dataStr.getBytes() : null);
    }

    public ProtocolTreeNode(String tag, KeyValue[] attributes, byte[] data) {
        this(tag, attributes, null, data);
    }

    public ProtocolTreeNode(String tag, KeyValue[] attributes, ProtocolTreeNode[] children) {
        this(tag, attributes, children, null);
    }

    /**
     * A null child leaves children null, so with no data the node renders self-closing.
     */
    public ProtocolTreeNode(String tag, KeyValue[] attributes, ProtocolTreeNode child) {
        this(tag, attributes, (child != null) ? new ProtocolTreeNode[] { child } : null, null);
    }

    public ProtocolTreeNode(String tag, KeyValue[] attributes, ProtocolTreeNode[] children, byte[] data) {
        if (tag == null) {
            throw new IllegalArgumentException("ProtocolTreeNode tag cannot be null");
        }
        this.tag = tag;
        this.attributes = (attributes != null) ? attributes : new KeyValue[0];
        this.children = children;
        this.data = data;
        // The check runs after the fields are set, but the throw means no node with both data and
        // children is returned.
        if (children != null && data != null) {
            throw new IllegalArgumentException("ProtocolTreeNode may not have both data and children");
        }
    }

    public String getTag() { return tag; }
    public KeyValue[] getAttributes() { return attributes; }
    public ProtocolTreeNode[] getChildren() { return children; }
    public byte[] getData() { return data; }

    /**
     * Falls back to the default charset when UTF-8 decoding throws.
     */
    public String getDataAsString() {
        if (data == null) { return null; }
        try { return new String(data, "UTF-8"); }
        catch (Exception e) { return new String(data); }
    }

    /**
     * Attributes are never null after construction, so in practice only a null key returns early.
     * With duplicate keys, only the first one's value is reachable.
     */
    public String getAttribute(String key) {
        if (attributes == null || key == null) { return null; }
        for (int i = 0; i < attributes.length; i++) {
            if (key.equals(attributes[i].getKey())) {
                return attributes[i].getValue();
            }
        }
        return null;
    }

    public ProtocolTreeNode getChild(String tag) {
        if (children == null || tag == null) { return null; }
        for (int i = 0; i < children.length; i++) {
            if (tag.equals(children[i].getTag())) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * Returns an empty array rather than null when there is nothing to match, unlike getChild.
     */
    public ProtocolTreeNode[] getChildren(String tag) {
        if (children == null || tag == null) { return new ProtocolTreeNode[0]; }
        Vector v = new Vector();
        for (int i = 0; i < children.length; i++) {
            if (tag.equals(children[i].getTag())) {
                v.addElement(children[i]);
            }
        }
        ProtocolTreeNode[] out = new ProtocolTreeNode[v.size()];
        for (int j = 0; j < v.size(); j++) { out[j] = (ProtocolTreeNode) v.elementAt(j); }
        return out;
    }

    /**
     * Each attribute is written through KeyValue.toString, preceded by a space.
     */
    public String toXmlString() {
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(tag);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                sb.append(' ').append(attributes[i].toString());
            }
        }
        // A tag "ping" with no attributes, children or data renders as "<ping/>".
        if (children == null && data == null) {
            sb.append("/>");
            return sb.toString();
        }
        sb.append('>');
        // Null entries in the children array are skipped. Because data and children are exclusive,
        // at most one of these two blocks writes.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    sb.append(children[i].toXmlString());
                }
            }
        }
        if (data != null) {
            sb.append(getDataAsString());
        }
        sb.append("</").append(tag).append('>');
        return sb.toString();
    }

    public String toString() { return toXmlString(); }
}
