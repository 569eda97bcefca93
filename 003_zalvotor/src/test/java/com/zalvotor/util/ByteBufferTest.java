/*
 * Checks that values written into a growable ByteBuffer read back unchanged from a second
 * ByteBuffer wrapped around the written array. It also checks that each put method returns the
 * number of bytes it wrote. The cases cover fixed-width numbers, variable-length integers,
 * length-prefixed strings and byte arrays, absolute 16-bit writes and reads, reading past the end,
 * and the CRC-32 helper.
 */
package com.zalvotor.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class ByteBufferTest {

    @Test
    void fixedWidthValuesRoundTripAndReportTheirSize() {
        // Starting at capacity 4 means the puts below, 24 bytes in all (1 + 2 + 8 + 8 + 4 + 1),
        // exceed it and force growth.
        ByteBuffer out = new ByteBuffer(4);
        assertEquals(1, out.put8bits((short) 0xFE));
        assertEquals(2, out.put16bits(0xBEEF));
        assertEquals(8, out.put64bits(-2L));
        assertEquals(8, out.putDouble(2.5));
        assertEquals(4, out.putFloat(1.25f));
        assertEquals(1, out.putBoolean(true));
        // The buffer grew past its initial capacity of 4.
        assertEquals(24, out.getPosition());
        assertTrue(out.getCapacity() >= 24);

        // The gets must follow the same order as the puts, since no written value carries its
        // type.
        ByteBuffer in = new ByteBuffer(out.getBuffer());
        assertEquals(0xFE, in.get8bits());
        assertEquals(0xBEEF, in.get16bits());
        assertEquals(-2L, in.get64bits());
        assertEquals(2.5, in.getDouble());
        assertEquals(1.25f, in.getFloat());
        assertTrue(in.getBoolean());
        // Big-endian on the wire.
        assertEquals((byte) 0xBE, out.getBuffer()[1]);
    }

    @Test
    void varIntsAreShortForSmallValuesOfEitherSign() {
        ByteBuffer out = new ByteBuffer(8);
        // Expected lengths: magnitudes up to 63 of either sign take one byte, 64 needs two, and
        // Long.MIN_VALUE takes ten.
        assertEquals(1, out.putVarInt(0));
        assertEquals(1, out.putVarInt(-1));
        assertEquals(1, out.putVarInt(63));
        assertEquals(2, out.putVarInt(64));
        assertEquals(10, out.putVarInt(Long.MIN_VALUE));
        // Four bytes: one for the count 2, one for 1 and two for -300.
        assertEquals(4, out.putVarInts(new int[]{1, -300}));

        ByteBuffer in = new ByteBuffer(out.getBuffer());
        assertEquals(0, in.getVarInt());
        assertEquals(-1, in.getVarInt());
        assertEquals(63, in.getVarInt());
        assertEquals(64, in.getVarInt());
        assertEquals(Long.MIN_VALUE, in.getVarInt());
        assertArrayEquals(new int[]{1, -300}, in.getVarInts());
    }

    @Test
    void stringsKeepNullApartFromEmptyAndCountUtf8Bytes() {
        ByteBuffer out = new ByteBuffer(16);
        // null and the empty string each take one byte, yet they read back as different values.
        assertEquals(1, out.putString(null));
        assertEquals(1, out.putString(""));
        String text = "Oʻzbekiston";
        // The character ʻ takes two bytes in UTF-8, so the 11 characters make 12 bytes, plus one
        // length byte: 13.
        assertEquals(1 + text.getBytes(StandardCharsets.UTF_8).length, out.putString(text));
        assertEquals(4, out.putBytesWithSizeInfo(new byte[]{7, 8, 9}));

        ByteBuffer in = new ByteBuffer(out.getBuffer());
        assertNull(in.getString());
        assertEquals("", in.getString());
        assertEquals(text, in.getString());
        assertArrayEquals(new byte[]{7, 8, 9}, in.getBytesWithSizeInfo());
    }

    @Test
    void boxedNullIsNotWritten() {
        Double none = null;
        assertThrows(NullPointerException.class, () -> new ByteBuffer(8).putDouble(none));
    }

    @Test
    void readingPastTheEndFailsAndLengthsCanBePatched() {
        ByteBuffer buffer = new ByteBuffer(4);
        buffer.put16bits(0);
        buffer.put16bits(7);
        // Overwrites the first value at index 0 without moving the position, as when a length is
        // patched in after its content; 513 is 0x0201.
        buffer.put16bits(513, 0);
        assertEquals(513, buffer.get16bits(0));
        // With the position at 3 of the 4 written bytes, a two-byte read would run past the end.
        buffer.setPosition(3);
        assertThrows(IndexOutOfBoundsException.class, buffer::get16bits);
    }

    @Test
    void crc32MatchesTheStandardCheckValue() {
        // getCRC32Checksum returns the checksum as a non-negative long, so it compares equal to
        // the long literal.
        assertEquals(0xCBF43926L, ByteBuffer.getCRC32Checksum("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
