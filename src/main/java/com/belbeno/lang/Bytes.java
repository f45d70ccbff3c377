package com.belbeno.lang;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte array helpers. Numbers are stored big-endian.
 */
public final class Bytes {
    public static void setShort(byte[] buf, int off, short value) {
        ByteBuffer.wrap(buf).putShort(off, value);
    }

    public static short getShort(byte[] buf, int off) {
        return ByteBuffer.wrap(buf).getShort(off);
    }

    public static void setLong(byte[] buf, int off, long value) {
        ByteBuffer.wrap(buf).putLong(off, value);
    }

    /**
     * @param hex Hex digits, two a byte, of either case.
     * @return The bytes.
     */
    public static byte[] toHexBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Encodes the characters as UTF-8 without making a String of them, since they may hold a password.
     *
     * @param chars The characters.
     * @return The UTF-8 bytes.
     */
    public static byte[] getUTF8Bytes(char[] chars) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
        Arrays.fill(encoded.array(), (byte) 0);
        return bytes;
    }

    private Bytes() {
    }
}
