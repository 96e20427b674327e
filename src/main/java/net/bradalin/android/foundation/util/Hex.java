package net.bradalin.android.foundation.util;

/**
 * Lower-case hex encoding of bytes, as used for cache keys and content hashes.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {}

    public static String encode(byte[] data) {
        // The output is always twice as long as the input; an empty array gives an empty string.
        char[] rv = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            // The mask undoes the sign extension of the shift: byte 0xff shifts to -1, and & 0x0f
            // gives 15, "f".
            rv[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            rv[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }

        return new String(rv);
    }
}
