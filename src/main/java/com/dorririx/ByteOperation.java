/*
 * Conversions between the unit's bytes and numbers. Every value of two bytes is big-endian: the
 * high byte comes first.
 */
package com.dorririx;

public class ByteOperation {

    /** Two lower-case hex digits, so (byte) 0xA0 gives "a0". */
    public static String byteToHexString(byte b) {
        return String.format("%02x", b & 0xFF);
    }

    public static int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /** Signed 16-bit value of the high byte a and the low byte b. */
    public static int twoByteToSigInt(byte a, byte b) {
        return (short) (((a & 0xFF) << 8) | (b & 0xFF));
    }

    public static int byte2ArrayToSigInt(byte[] bytes) {
        return twoByteToSigInt(bytes[0], bytes[1]);
    }

    public static short byteArrayToShort(byte[] bytes) {
        return (short) twoByteToSigInt(bytes[0], bytes[1]);
    }
}
