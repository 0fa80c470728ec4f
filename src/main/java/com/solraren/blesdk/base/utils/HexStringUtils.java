package com.solraren.blesdk.base.utils;

/**
 * Conversions between bytes, hex text and bit strings used by the device protocols.
 */
public class HexStringUtils {

    /**
     * 字节数组转十六进制字符串（大写），如 {0x1A, 0x02} -> "1A02"
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF gives the unsigned value, so (byte) 0x9C prints as "9C".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组，两个字符一个字节
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last character; null or non-hex text throws.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 十进制转二进制字符串，左侧补 0 到 bits 位，如 (6, 5) -> "000101"
     */
    public static String algorismToBinary(int bits, int value) {
        // A value longer than bits is not cut, and a negative value gives all 32 bits.
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(value));
        while (sb.length() < bits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * 8 位二进制字符串转字节，如 "10000001" -> (byte) 0x81
     */
    public static byte binaryStr2byte(String bits) {
        // Values above 127 wrap: "10000001" parses as 129 and casts to -127.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * 字节转 8 位二进制字符串，如 (byte) 0x81 -> "10000001"
     */
    public static String byteToBit(byte b) {
        return algorismToBinary(8, b & 0xFF);
    }

    /**
     * int 转 4 字节，高位在前
     */
    public static byte[] int2Bytes(int value) {
        // Example: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
