/*
 * Checks the SDK's hex and bit helpers and two built commands against expected bytes, and that
 * both utility packages count day gaps alike. The tests share no state.
 */
package com.solraren.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solraren.blesdk.base.params.WLDeviceSyncTimeCommandParams;
import com.solraren.blesdk.base.utils.HexStringUtils;
import com.solraren.blesdk.base.utils.WWZLCommonFunc;
import com.solraren.blesdk.lock.WLLockDeviceProtocol;
import com.velraria.sdk.utils.CommonBLEFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void hexAndBitConversions() {
        assertEquals("00017F80FF", HexStringUtils.bytesToHexString(new byte[]{0, 1, 0x7f, (byte) 0x80, (byte) 0xff}));
        assertArrayEquals(new byte[]{0x12, 0x34, (byte) 0xab, 0}, HexStringUtils.hexStringToBytes("1234ab00"));
        // The first argument is the width and the second is the value: 5 is 101 in binary, padded
        // on the left with zeros to six digits.
        assertEquals("000101", HexStringUtils.algorismToBinary(6, 5));
        assertEquals("111111", HexStringUtils.algorismToBinary(6, 63));
        assertEquals((byte) 0x81, HexStringUtils.binaryStr2byte("10000001"));
        assertEquals("10000001", HexStringUtils.byteToBit((byte) 0x81));
        assertEquals("00000010", HexStringUtils.byteToBit((byte) 2));
        // Bytes come out most significant first, so 0x01020384 gives 01 02 03 84.
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, (byte) 0x84}, HexStringUtils.int2Bytes(0x01020384));
    }

    @Test
    public void openLockCommandForAKnownPassword() {
        // 12 34 | length 4+1 | 00 | digits 01 03 05 07 | XOR of 05 00 01 03 05 07 = 05
        assertEquals("123405000103050705", HexStringUtils.bytesToHexString(WLLockDeviceProtocol.buildOpenLockCommand("1234", "1357")));
    }

    @Test
    public void syncTimeCommandCarriesTheTimeInSixFieldsLowByteFirst() {
        Calendar given = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Calendar.MARCH is 2, yet the month field is expected below as 3, so the command numbers
        // months from 1. The year field is 2021 minus 2010, which is 11.
        given.set(2021, Calendar.MARCH, 4, 5, 6, 7);
        byte[] command = new WLDeviceSyncTimeCommandParams(given.getTime()).toBytes();
        assertEquals(5, command.length);
        // A leading byte of 1 comes first. The four bytes after it carry the 32 bits of the six
        // fields (6+4+5+5+6+6).
        assertEquals(1, command[0]);
        // back in order: year-2010 (6 bits), month (4), day (5), hour (5), minute (6), second (6)
        StringBuilder bits = new StringBuilder();
        // The four data bytes are stored low byte first, so reading them from index 4 down to 1
        // puts the year bits at the front of the string.
        for (int i = 4; i >= 1; i--) {
            bits.append(HexStringUtils.byteToBit(command[i]));
        }
        int[] fields = {11, 3, 4, 5, 6, 7};
        int[] widths = {6, 4, 5, 5, 6, 6};
        // The fields start at bits 0, 6, 10, 15, 20 and 26, and the last one ends at bit 32.
        for (int i = 0, at = 0; i < fields.length; at += widths[i++]) {
            assertEquals(fields[i], Integer.parseInt(bits.substring(at, at + widths[i]), 2));
        }
    }

    @Test
    public void dayGapsCountAcrossTheNewYear() {
        Calendar start = Calendar.getInstance();
        start.set(2023, Calendar.DECEMBER, 31, 12, 0);
        Calendar end = Calendar.getInstance();
        end.set(2024, Calendar.JANUARY, 1, 12, 0);
        assertEquals(1, WWZLCommonFunc.getday(start.getTime(), end.getTime()));
        assertEquals(1, CommonBLEFunc.getday(start.getTime(), end.getTime()));
        // Noon on 31 December to 09:00 on 2 January is 45 hours, under two full days, yet both
        // helpers must give 2. So they don't simply divide the gap by a day and round down.
        end.set(2024, Calendar.JANUARY, 2, 9, 0);
        assertEquals(2, WWZLCommonFunc.getday(start.getTime(), end.getTime()));
        assertEquals(2, CommonBLEFunc.getday(start.getTime(), end.getTime()));
    }
}
