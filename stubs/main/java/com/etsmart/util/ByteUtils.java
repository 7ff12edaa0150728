package com.etsmart.util;

/**
 * Stand-in for the etsmart utility library's ByteUtils (not served by any registry): unsigned
 * reads and little-endian pairs, where the first argument is the low byte.
 */
public class ByteUtils {

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static int unsignedShort(short value) {
        return value & 0xFFFF;
    }

    public static long unsignedInt(int value) {
        return value & 0xFFFFFFFFL;
    }

    public static int toUnsignedShortLE(byte low, byte high) {
        return (unsignedByte(high) << 8) | unsignedByte(low);
    }

    /**
     * The pair read as a signed 16-bit value, e.g. (0xff, 0xff) gives -1.
     */
    public static int toShortLEAsInt(byte low, byte high) {
        return (short) toUnsignedShortLE(low, high);
    }

    public static long sumUnsignedBytes(byte[] data, int offset, int count) {
        long sum = 0;
        for (int i = offset; i < offset + count; i++) {
            sum += unsignedByte(data[i]);
        }
        return sum;
    }
}
