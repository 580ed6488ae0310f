/*
 * Checks StringUtil's phone formatting, its test for number-like text and its message clock. Only
 * 55 followed by a two-digit area and an 8- or 9-digit number is reformatted; all else comes back
 * unchanged. Times are shown in the default time zone, so one test sets a known zone and restores
 * it afterwards.
 */
package com.lanvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvedor.util.StringUtil;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** StringUtil on the names and numbers the screens show. */
class StringUtilTest {

    @Test
    void formatsBrazilianNumbersAndLeavesEverythingElse() {
        // 13 digits split as 55, area 11 and 98765-4321; 551187654321 at 12 digits gives a 4-digit
        // first half instead.
        assertEquals("+55 11 98765-4321", StringUtil.formatPhoneNumber("5511987654321"));
        assertEquals("+55 11 98765-4321", StringUtil.formatPhoneNumber("5511987654321@s.whatsapp.net"));
        // The JID's :3 device suffix and its domain are dropped before formatting.
        assertEquals("+55 11 98765-4321", StringUtil.formatPhoneNumber("5511987654321:3@s.whatsapp.net"));
        assertEquals("+55 11 8765-4321", StringUtil.formatPhoneNumber("551187654321"));
        assertEquals("+55 11 98765-4321", StringUtil.formatPhoneNumber("+55 11 98765-4321"));
        // Names, a group JID, a number without 55, one with country code 44, a digit string with
        // an x, and the empty string all fall outside the pattern and are returned as they are.
        for (String same : new String[] {"Ana Souza", "Você", "120363025000000001@g.us", "11987654321", "4411987654321", "55119876x4321", ""}) {
            assertEquals(same, StringUtil.formatPhoneNumber(same));
        }
        assertNull(StringUtil.formatPhoneNumber(null));
    }

    @Test
    void tellsNumbersFromNames() {
        assertTrue(StringUtil.isNumericOrPhone("5511987654321"));
        assertTrue(StringUtil.isNumericOrPhone("+55 (11) 98765-4321"));
        assertFalse(StringUtil.isNumericOrPhone("Ana 2"));
        // Signs and spaces alone don't count; the text needs at least one digit.
        assertFalse(StringUtil.isNumericOrPhone("+ -"));
        assertFalse(StringUtil.isNumericOrPhone(""));
        assertFalse(StringUtil.isNumericOrPhone(null));
    }

    @Test
    void showsMessageTimesAsLocalHoursAndMinutes() {
        TimeZone saved = TimeZone.getDefault();
        // formatMessageTime reads the default zone; the finally restores it so other tests see
        // their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            // 12:05 UTC is 09:05 in a zone three hours behind UTC.
            long ms = ZonedDateTime.of(2025, 12, 16, 12, 5, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
            assertEquals("09:05", StringUtil.formatMessageTime(ms));
            // Zero and negative timestamps give an empty string rather than a time.
            assertEquals("", StringUtil.formatMessageTime(0));
            assertEquals("", StringUtil.formatMessageTime(-1));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
