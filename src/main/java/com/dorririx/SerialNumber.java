/*
 * Wraps a raw serial byte array, treats it as valid only when it holds exactly six bytes, tells
 * the variant from the byte at index 5, and formats the whole array as dash-separated hex.
 */
package com.dorririx;

public class SerialNumber {
    private byte[] serialNumber;

    public SerialNumber(byte[] serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isProVersion() {
        if (!isValid())
            return false;

        // Compares the raw byte with 0x10, while the other variant checks compare the text
        // returned by ByteOperation.byteToHexString.
        return serialNumber[5] == 0x10;
    }

    public boolean is2Version() {
        if (!isValid())
            return false;

        return ByteOperation.byteToHexString(serialNumber[5]).equals("a0");
    }

    public boolean isRSVersion() {
        if (!isValid())
            return false;

        return ByteOperation.byteToHexString(serialNumber[5]).equals("a1");
    }

    public boolean isGTVersion() {
        if (!isValid())
            return false;

        return ByteOperation.byteToHexString(serialNumber[5]).equals("b0");
    }

    public boolean isGTRVersion() {
        if (!isValid())
            return false;

        return ByteOperation.byteToHexString(serialNumber[5]).equals("b1");
    }

    public boolean isValid() {
        return serialNumber != null && serialNumber.length == 6;
    }

    /**
     * Does not call isValid, so an array of any length is formatted and a null array makes the
     * loop throw; six bytes give six hex pairs joined by five dashes.
     */
    public String getString() {
        String serialFormat = "";
        int i = 0;
        for (byte b : serialNumber) {
            serialFormat += ByteOperation.byteToHexString(b);
            if (i < serialNumber.length - 1)
                serialFormat += "-";
            i++;
        }

        return serialFormat;
    }
}
