package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.util.SimpleJson;

import org.junit.jupiter.api.Test;

/** SimpleJson on the bridge's replies and the registration requests. */
class SimpleJsonTest {

    @Test
    void readsABridgeReply() {
        SimpleJson.JsonObject reply = (SimpleJson.JsonObject) SimpleJson.parse(
                " {\"messages\": [ {\"id\":\"m1\",\"fromMe\":true,\"text\":\"Ol\\u00e1 \\\"voc\\u00ea\\\"\\n\","
                + "\"timestamp\":1765902100000,\"quotedId\":null}, 5, \"x\"], \"n\": -2.5e1 } ");
        SimpleJson.JsonArray messages = reply.getArray("messages");
        assertEquals(3, messages.size());
        SimpleJson.JsonObject m = messages.getObject(0);
        assertEquals("m1", m.getString("id"));
        assertTrue(m.getBoolean("fromMe", false));
        assertEquals("Olá \"você\"\n", m.getString("text"));
        assertEquals(1765902100000L, m.getLong("timestamp", 0));
        assertNull(m.getString("quotedId"));
        assertNull(m.getString("participant"));
        assertEquals(7, m.getInt("unread", 7));
        assertFalse(m.getBoolean("hasImage", false));
        assertNull(messages.getObject(1));
        assertNull(reply.getArray("n"));
        assertEquals(-25, reply.getInt("n", 0));
    }

    @Test
    void blankIsNullAndMalformedTextThrows() {
        assertNull(SimpleJson.parse("  "));
        assertNull(SimpleJson.parse("null"));
        assertEquals("sent", SimpleJson.parse("\"sent\""));
        assertThrows(IllegalArgumentException.class, () -> SimpleJson.parse("{\"status\":}"));
        assertThrows(IllegalArgumentException.class, () -> SimpleJson.parse("{\"status\":\"ok\"} trailing"));
        assertThrows(IllegalArgumentException.class, () -> SimpleJson.parse("[1,"));
        assertThrows(IllegalArgumentException.class, () -> SimpleJson.parse("<html>Bad Gateway</html>"));
    }

    @Test
    void writesEscapedJsonThatReadsBack() {
        SimpleJson.JsonObject o = new SimpleJson.JsonObject();
        o.put("cc", "55");
        o.put("text", "a\"b\\c\n\u0001");
        o.put("code", null);
        assertEquals("{\"cc\":\"55\",\"text\":\"a\\\"b\\\\c\\n\\u0001\",\"code\":null}", o.toString());
        assertEquals("a\"b\\c\n\u0001", ((SimpleJson.JsonObject) SimpleJson.parse(o.toString())).getString("text"));
    }

    @Test
    void repairsTextDecodedAsLatin1OnceTooOften() {
        assertEquals("Você não é daqui", SimpleJson.fixMojibake("VocÃª nÃ£o Ã© daqui"));
        assertEquals("\ud83d\ude00 ok", SimpleJson.fixMojibake("\u00f0\u009f\u0098\u0080 ok"));
        String right = "Você não é daqui";
        assertSame(right, SimpleJson.fixMojibake(right));
        assertEquals("Preço: 10Â", SimpleJson.fixMojibake("Preço: 10Â"));
    }
}
