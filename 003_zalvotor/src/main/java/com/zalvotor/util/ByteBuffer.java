/*
 * Reads and writes typed values at one shared cursor over a growable byte array. Writers call put
 * methods in order and then take getBuffer up to getPosition; readers set the position and call
 * the matching get methods in the same order. Writes grow the array through ensure, while reads
 * check bounds through need and throw instead.
 */
package com.zalvotor.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Big-endian wire codec over a byte array with one read/write position. Every put returns the
 * number of bytes it wrote; a write past the end grows the array. Varints are zigzag LEB128, a
 * string is a varint of its UTF-8 length plus one (0 marks null) followed by the bytes.
 */
public class ByteBuffer {

    /**
     * Replaced by a larger copy when a write needs room, so an array taken earlier from getBuffer
     * stops seeing later writes.
     */
    private byte[] buffer;
    private int position;

    public ByteBuffer(int capacity) {
        this.buffer = new byte[capacity];
    }

    public ByteBuffer(byte[] data) {
        // Wraps the given array without copying, starting at position 0.
        this.buffer = data;
    }

    public static long getCRC32Checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private void ensure(int length) {
        if (position + length > buffer.length) {
            // Doubles, or grows to exactly the size needed when that is larger. Capacity 10,
            // position 9 and a 4-byte write give 20; capacity 0 and an 8-byte write give 8.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + length));
        }
    }

    private void need(int length) {
        if (position + length > buffer.length) {
            // Thrown before the position moves, so a failed read leaves the position where it was.
            throw new IndexOutOfBoundsException("Read of " + length + " bytes at " + position + " exceeds " + buffer.length);
        }
    }

    public short put8bits(short value) {
        ensure(1);
        buffer[position++] = (byte) value;
        return 1;
    }

    public short get8bits() {
        need(1);
        // Masked so that byte 0xFF reads as 255, not −1.
        return (short) (buffer[position++] & 0xFF);
    }

    public short put16bits(int value) {
        ensure(2);
        put16bits(value, position);
        position += 2;
        return 2;
    }

    /**
     * An absolute write that leaves the position alone and doesn't grow the array, so pos + 1 must
     * already be inside it.
     */
    public void put16bits(int value, int pos) {
        buffer[pos] = (byte) (value >> 8);
        buffer[pos + 1] = (byte) value;
    }

    public int get16bits() {
        need(2);
        int value = get16bits(position);
        position += 2;
        return value;
    }

    public int get16bits(int pos) {
        return ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
    }

    public short put32bits(long value) {
        ensure(4);
        for (int i = 3; i >= 0; i--) {
            buffer[position++] = (byte) (value >> (8 * i));
        }
        return 4;
    }

    public long get32bits() {
        need(4);
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // The result is unsigned: FF FF FF FF gives 4294967295.
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }

    public short put64bits(long value) {
        ensure(8);
        for (int i = 7; i >= 0; i--) {
            buffer[position++] = (byte) (value >> (8 * i));
        }
        return 8;
    }

    public long get64bits() {
        need(8);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }

    public short putVarInt(long value) {
        // Zigzag keeps small negatives short: 0→0, −1→1, 1→2, −3→5.
        long zigzag = (value << 1) ^ (value >> 63);
        short written = 0;
        do {
            byte b = (byte) (zigzag & 0x7F);
            zigzag >>>= 7;
            // Seven bits per byte, low bits first, with the high bit set on all but the last byte:
            // 300 zigzags to 600 and is written as D8 04.
            written += put8bits((short) (zigzag != 0 ? b | 0x80 : b));
        } while (zigzag != 0);
        return written;
    }

    public long getVarInt() {
        long zigzag = 0;
        int shift = 0;
        short b;
        do {
            b = get8bits();
            zigzag |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Undoes the zigzag: 5 gives 2 ^ −1 = −3.
        return (zigzag >>> 1) ^ -(zigzag & 1);
    }

    public short putVarInts(int[] values) {
        short written = putVarInt(values.length);
        for (int value : values) {
            written += putVarInt(value);
        }
        return written;
    }

    public int[] getVarInts() {
        int[] values = new int[(int) getVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (int) getVarInt();
        }
        return values;
    }

    public short putString(String value) {
        if (value == null) {
            return putVarInt(0);
        }
        // The length is stored plus one so that 0 can mean null. null writes 00, "" writes 02
        // (varint 1), and "ab" writes 06 61 62 (varint 3).
        return putBytesWithSizeInfo(value.getBytes(StandardCharsets.UTF_8), 1);
    }

    public String getString() {
        int size = (int) getVarInt();
        return size == 0 ? null : new String(getBytes(size - 1), StandardCharsets.UTF_8);
    }

    public short putDouble(double value) {
        return put64bits(Double.doubleToLongBits(value));
    }

    public double getDouble() {
        return Double.longBitsToDouble(get64bits());
    }

    public short putFloat(float value) {
        return put32bits(Float.floatToIntBits(value));
    }

    public float getFloat() {
        // The cast to int keeps the same 32 bits that put32bits wrote.
        return Float.intBitsToFloat((int) get32bits());
    }

    public short putBoolean(boolean value) {
        return put8bits((short) (value ? 1 : 0));
    }

    public boolean getBoolean() {
        return get8bits() != 0;
    }

    public short putBytes(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
        return (short) data.length;
    }

    public byte[] getBytes(int length) {
        need(length);
        byte[] data = Arrays.copyOfRange(buffer, position, position + length);
        position += length;
        return data;
    }

    public short putBytesWithSizeInfo(byte[] data) {
        return putBytesWithSizeInfo(data, 0);
    }

    private short putBytesWithSizeInfo(byte[] data, int sizeOffset) {
        short written = putVarInt(data.length + sizeOffset);
        return (short) (written + putBytes(data));
    }

    public byte[] getBytesWithSizeInfo() {
        // No +1 offset here, so this pairs with the public putBytesWithSizeInfo, not with
        // putString.
        return getBytes((int) getVarInt());
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCapacity() {
        return buffer.length;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
