package com.elrovia.utils;

/**
 * 字节工具
 */
public class ByteUtils {

    /**
     * count bytes of src from begin; null when src is null or the range does not lie inside src.
     */
    public static byte[] getSubbytes(byte[] src, int begin, int count) {
        if (src == null || begin < 0 || count < 0 || begin + count > src.length) {
            return null;
        }
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Upper-case hex, bytes separated by one space ("0A 1B"); null for null, "" for no bytes.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Up to the first 4 bytes as an unsigned big-endian number: {0x01, 0x2C} -> 300.
     */
    public static int lessThan4bytesInt(byte[] src) {
        int value = 0;
        for (int i = 0; i < src.length && i < 4; i++) {
            value = (value << 8) | (src[i] & 0xFF);
        }
        return value;
    }

    /**
     * A decimal number of one or two digits as a byte showing the same digits (BCD): "25" -> 0x25;
     * null when the text is not that.
     */
    public static Byte parseTenDescToDescByte(String ten) {
        if (ten == null || !ten.matches("[0-9]{1,2}")) {
            return null;
        }
        return (byte) Integer.parseInt(ten, 16);
    }

    /**
     * Text of numbers in the given radix, each byte written with as many digits as 255 needs
     * ("0A1BFF" in radix 16 -> 0A 1B FF), as bytes. Throws NumberFormatException on a bad digit.
     */
    public static byte[] parseRadixStringToBytes(String text, int radix) {
        int width = Integer.toString(255, radix).length();
        byte[] bs = new byte[(text.length() + width - 1) / width];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) Integer.parseInt(text.substring(i * width, Math.min(text.length(), (i + 1) * width)), radix);
        }
        return bs;
    }

    /**
     * Big-endian: 0x1F90 -> {0x1F, 0x90}.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
