/*
 * Renders bytes as lowercase hex, two digits per byte with the high nibble first; the 0xf mask
 * discards sign bits, so byte -1 gives "ff".
 */
package com.taltavia.security;

public class Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Hex string of the bytes, "null" for null */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
