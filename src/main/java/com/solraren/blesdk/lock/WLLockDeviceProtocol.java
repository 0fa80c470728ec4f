/*
 * Builds the raw byte payloads written to the lock: an open-lock frame made from the manufacturer
 * id, a length byte, a zero byte, the password and an XOR checksum, and a fixed text request for
 * the transmit state. Both builders are static and keep no state.
 */
package com.solraren.blesdk.lock;

import com.solraren.blesdk.base.utils.HexStringUtils;
import com.solraren.blesdk.base.utils.WLogger;

public class WLLockDeviceProtocol {

    public static byte[] buildOpenLockCommand(String manufacturerId, String password) {
        StringBuilder sb = new StringBuilder();
        sb.append(manufacturerId);
        // The length byte counts the password bytes plus the checksum; a 4-character password
        // gives 5, padded to "05".
        String length = Integer.toHexString(password.length() + 1);
        if (length.length() == 1) {
            sb.append("0");
        }
        sb.append(length);
        sb.append("00");

        // Each password character is prefixed with "0", so a digit becomes one byte: "1234" adds
        // 01 02 03 04.
        for (int i = 0; i < password.length(); i++) {
            sb.append("0");
            sb.append(password.substring(i, i + 1));
        }
        String data = sb.toString();
        byte[] datas = HexStringUtils.hexStringToBytes(data);
        // XOR checksum over everything from the third byte on
        byte verify = datas[2];
        // Example: manufacturer "0102" with password "1234" gives 01 02 05 00 01 02 03 04; XOR of
        // 05 00 01 02 03 04 is 01.
        for (int i = 3; i < datas.length; i++) {
            verify = (byte) (datas[i] ^ verify);
        }
        // Sized for a two-byte manufacturer id, the length and zero bytes, one byte per password
        // character and the checksum in the last slot.
        byte[] sendData = new byte[4 + password.length() + 1];
        System.arraycopy(datas, 0, sendData, 0, datas.length);
        sendData[sendData.length - 1] = verify;

        WLogger.d("lock", HexStringUtils.bytesToHexString(sendData));
        return sendData;
    }

    public static byte[] buildRequestTransmitCommand() {
        // getBytes encodes with the platform default charset.
        String s = "BlueXRF08-ZXKBLE";
        return s.getBytes();
    }
}
