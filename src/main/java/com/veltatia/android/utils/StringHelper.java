/*
 * Byte helpers for the DES key that the encrypt and decrypt commands make from the device UUID.
 */
package com.veltatia.android.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StringHelper {

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** The first 8 bytes, padded with zeros when there are fewer: a DES key's size. */
    public static byte[] byteSizeTo8(byte[] bytes) {
        return Arrays.copyOf(bytes, 8);
    }
}
