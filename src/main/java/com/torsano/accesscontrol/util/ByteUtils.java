/*
 * Byte helpers for concatenation, fixed-width big-endian encoding, unsigned decoding and hex
 * conversion, plus aliases that delegate to them.
 */
package com.torsano.accesscontrol.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 字节工具：数字为大端序，十六进制为大写、无分隔符
 */
public class ByteUtils {

    /**
     * Copies first and then each array of rest, in argument order, into one new array.
     */
    public static byte[] concat(byte[] first, byte[]... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        for (byte[] part : rest) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static byte[] joinParts(byte[] first, byte[]... rest) {
        return concat(first, rest);
    }

    /**
     * Big-endian: 0x12345678 gives 12 34 56 78.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Keeps only the low 16 bits: 0x12345 gives 23 45.
     */
    public static byte[] intToBytes2(int value) {
        return shortToBytes((short) value);
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] encodeField(int value) {
        return shortToBytes((short) value);
    }

    public static byte[] encodeInt(int value) {
        return intToBytes(value);
    }

    /**
     * 无符号，长度可变
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Masking to 0..255 shifts each byte in unsigned, so {0xFF, 0x01} gives 65281. An
            // empty array gives 0, and beyond 8 bytes the earliest bytes are shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] hexToBytes(String hex) {
        // A trailing odd character is ignored, so "ABC" gives the single byte 0xAB; lower case is
        // accepted, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking makes negative bytes print as two digits: (byte) -1 gives "FF".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        return toHexString(bytes);
    }

    /**
     * 补零或截断到 length 字节
     */
    public static byte[] fixLength(byte[] bytes, int length) {
        return Arrays.copyOf(bytes, length);
    }
}
