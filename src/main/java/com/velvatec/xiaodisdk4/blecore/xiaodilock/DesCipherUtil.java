/*
 * Converts between uppercase hex strings and bytes, and runs single DES in CBC mode and triple DES
 * in ECB mode, without padding, over hex-encoded keys and data. Each public cipher method decodes
 * its hex inputs with hexToBytes, builds a JCE cipher through createCipher and formats the output
 * with bytesToHex. encryptWithMacIv chains these steps: a DES-CBC pass over all but the last
 * block, an XOR of the final ciphertext block with the last data block, then one triple-DES block
 * encryption with the expanded key. Any exception, checked or not, leaves through rethrow
 * unchanged.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密解密算法工具类。
 *
 */
public class DesCipherUtil {
    /**
     * 十六进制值字符串常量。
     */
    private static String hexDigits = "0123456789ABCDEF";

    /**
     * 将3DES密钥扩展为24字节长。
     */
    private static String expandDesKey(String vDesKey) {
        /*1.判断密钥长度*/
        String tKey = vDesKey;
        // A 32-hex-char key (16 bytes, halves K1 and K2) gets its first 16 chars appended, giving
        // K1K2K1 as 48 chars (24 bytes) for DESede. A 48-char key is used as is, and any other
        // length throws.
        if (vDesKey.length() == 32) {
            tKey += vDesKey.substring(0, 16);
        } else if (vDesKey.length() != 48) {
            throw new IllegalStateException("The key length is invalid.");
        }

        return tKey;
    }

    /**
     * 创建加解密密码器。
     *
     * @param vDesKey 十六进制密钥数据。
     * @param vAlg    加密算法。
     * @param vMode   是加密还是解密。
     * @param vPad    加密模式参数。
     * @param vIv     解密参数。
     */
    private static Cipher createCipher(String vDesKey, String vAlg, int vMode, String vPad, byte[] vIv) {
        /*1.设置加密方式*/
        StringBuilder tSb = new StringBuilder();
        // Builds a transformation such as DESede/ECB/NoPadding. With no padding, the input to
        // doFinal must be a whole number of 8-byte blocks or the cipher throws.
        tSb.append(vAlg);
        tSb.append("/");
        tSb.append(vPad);
        tSb.append("/");
        tSb.append("NoPadding");

        /*2.密钥构造*/
        byte[] tBytesKey = hexToBytes(vDesKey);
        SecretKeySpec tKey = new SecretKeySpec(tBytesKey, vAlg);

        /*3.创建加密解密器*/
        Cipher tCt = null;
        try {
            tCt = Cipher.getInstance(tSb.toString());

            // CBC mode needs the IV, so vIv must hold 8 bytes there. ECB takes only the key, and
            // its callers pass null for the IV.
            if (vPad == "CBC") {
                tCt.init(vMode, tKey, new IvParameterSpec(vIv));
            } else if (vPad == "ECB") {
                tCt.init(vMode, tKey);
            }
        } catch (Throwable vE) {
            // Through rethrow, a checked JCE exception such as an invalid key leaves unwrapped
            // even though the method declares none.
            throw rethrow(vE);
        }
        return tCt;
    }

    /**
     * 不带向量，ECB模式3DES解密。
     *
     * @param vDesKey 解密密钥。
     * @param vData   待解密数据。
     */
    public static String decryptDesEde(String vDesKey, String vData) {
        try {
            /*1.密钥扩展*/
            String tKey = expandDesKey(vDesKey);

            /*2.创建加解密器*/
            Cipher tCt = createCipher(tKey, "DESede", Cipher.DECRYPT_MODE, "ECB", null);

            /*3.解密*/
            byte[] tBytesData = hexToBytes(vData);
            // vData must be an even-length hex string of whole 8-byte blocks. The output is
            // uppercase hex of the same length.
            byte[] tBytesEnd = tCt.doFinal(tBytesData);
            return bytesToHex(tBytesEnd, tBytesEnd.length);
        } catch (Throwable vE) {
            throw rethrow(vE);
        }
    }

    /**
     * DES-CBC-NoPadding加密。
     *
     * @param vDesKey 加密密钥。
     * @param vIv     密码向量。
     * @param vData   待加密数据。
     */
    public static String encryptDesCbc(String vDesKey, String vIv, String vData) {
        // The key must be exactly 16 hex chars, which is one 8-byte DES key. vIv is decoded from
        // hex and must give 8 bytes.
        try {
            /*1.判断密钥长度*/
            if (vDesKey.length() != 16)
                throw new IllegalStateException("The key length is invalid.");

            /*2.创建加解密器*/
            Cipher tCt = createCipher(vDesKey, "DES", Cipher.ENCRYPT_MODE, "CBC", hexToBytes(vIv));

            /*3.加密*/
            byte[] tBytesData = hexToBytes(vData);
            byte[] tBytesEnd = tCt.doFinal(tBytesData);
            return bytesToHex(tBytesEnd, tBytesEnd.length);
        } catch (Throwable vE) {
            throw rethrow(vE);
        }
    }

    /**
     * 指令内容签名。
     *
     */
    public static String encryptWithMac(String vDesKey, String vData) {
        // Delegates to encryptWithMacIv with a fixed 16-char IV string, so callers supply only the
        // key and the data.
        return encryptWithMacIv(vDesKey, "0000000000000000", vData);
    }

    /**
     * 指令内容签名。
     *
     * @param vDesKey 3DES秘钥。
     * @param vIv     未使用，固定使用全零向量。
     * @param vData   待加密数据。
     */
    public static String encryptWithMacIv(String vDesKey, String vIv, String vData) {
        try {
            /*1.密钥扩展*/
            String tKeyEx = expandDesKey(vDesKey);

            /*1.分割数据*/
            String tDataA = vData.substring(0, vData.length() - 16);
            // Splits off the last 16 hex chars (one 8-byte block) as tDataB. For 48 chars, tDataA
            // is the first 32 and tDataB the last 16. vData needs more than 16 hex chars, in whole
            // 16-char blocks, or a substring or doFinal call throws.
            String tDataB = vData.substring(vData.length() - 16);

            /*2.加密前半部分数据*/
            String tKeyA = tKeyEx.substring(0, 16);

            /*3.DES-CBC-NoPadding加密*/
            String tResultA = encryptDesCbc(tKeyA, "0000000000000000", tDataA);

            /*4.用第一次加密的密文数据的最后8个字节与待签名数据来做异或*/
            String tNewData = tResultA.substring(tResultA.length() - 16);
            byte[] tBytesNewData = hexToBytes(tNewData);
            byte[] tBytesDataB = hexToBytes(tDataB);
            // Only 8 bytes are XORed, so the input to the final DESede step is exactly one block
            // and the result is 16 hex chars.
            byte[] tBytesResultB = xorBytes(tBytesDataB, 0, tBytesNewData, 0, 8);

            /*5.再对异或的结果进行3DES加密，前面已经扩充3DES密钥长度，可以直接3DES加密*/
            Cipher tCt = createCipher(tKeyEx, "DESede", Cipher.ENCRYPT_MODE, "ECB", null);

            /*6.加密*/
            byte[] tBytesEnd = tCt.doFinal(tBytesResultB);

            /*7.字节转字符串。*/
            return bytesToHex(tBytesEnd, tBytesEnd.length);
        } catch (Throwable vE) {
            throw rethrow(vE);
        }
    }

    /**
     * 将两个ASCII字符合成一个字节,如:"EF"--> 0xEF。
     *
     * @param src0 byte
     * @param src1 byte
     * @return byte
     */
    private static byte uniteBytes(byte src0, byte src1) {
        // Byte.decode parses one hex digit, upper or lower case, to 0..15 and throws
        // NumberFormatException on anything else. For "EF", 'E' gives 14, which is shifted to 0xE0
        // and then ORed with 15 to give 0xEF.
        byte vB0 = Byte.decode("0x" + new String(new byte[]{src0}));
        vB0 = (byte) (vB0 << 4);
        byte vB1 = Byte.decode("0x" + new String(new byte[]{src1}));
        byte ret = (byte) (vB0 | vB1);
        return ret;
    }

    /**
     * 字符串转字节数组。
     */
    private static byte[] hexToBytes(String src) {
        // Two chars make one byte, so the last char of an odd-length string is ignored. getBytes
        // uses the default charset, which maps each ASCII hex digit to one byte.
        byte[] vRet = new byte[src.length() / 2];
        byte[] tbs = src.getBytes();
        // 子字节数组长度。
        for (int i = 0; i < vRet.length; i++) {
            // 从头开始，两个字节为一组。
            vRet[i] = uniteBytes(tbs[2 * i], tbs[2 * i + 1]);
        }
        return vRet;
    }

    /**
     * 字节数组转16进制字符串。
     */
    public static String bytesToHex(byte[] vBytes, int vLen) {
        // Only the first vLen bytes are written, two uppercase hex digits each. A vLen larger than
        // vBytes.length throws.
        StringBuilder tSb = new StringBuilder(vLen * 2);

        for (int i = 0; i < vLen; i++) {
            // Masking after the byte widens to int drops the sign bits. For 0xEF, (0xEF & 0xF0) >>
            // 4 is 14, giving 'E', and 0xEF & 0x0F is 15, giving 'F'.
            tSb.append(hexDigits.charAt((vBytes[i] & 0xf0) >> 4));
            tSb.append(hexDigits.charAt((vBytes[i] & 0x0f) >> 0));
        }
        return tSb.toString();
    }

    /**
     * 字节数组异或运算。
     *
     * @param vBytes    原始字节数组。
     * @param vBytesOfs 原始字节数组偏移量。
     * @param vData     需要异或的数据。
     * @param vDataOfs  需要异或的数据偏移量。
     * @param vLen      异或数据长度。
     */
    public static byte[] xorBytes(byte[] vBytes, int vBytesOfs, byte[] vData, int vDataOfs, int vLen) {
        // Writes into a new array and leaves both inputs unchanged. Each offset plus vLen must fit
        // within its array.
        byte[] tResult = new byte[vLen];
        int i;

        for (i = 0; i < vLen; i++) {
            tResult[i] = (byte) (vBytes[i + vBytesOfs] ^ vData[i + vDataOfs]);
        }

        return tResult;
    }

    /**
     * 原样抛出异常，不做包装。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable vE) throws T {
        // The cast to T is erased, so the original Throwable is thrown as is, checked or not. The
        // RuntimeException return type lets callers write throw rethrow(e), and the method never
        // returns normally.
        throw (T) vE;
    }
}
