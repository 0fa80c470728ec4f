/*
 * Builds the byte packets written to the device and turns its replies into result objects. Each
 * build method returns a new array: one-byte queries, 0x05 connect and bind packets that carry an
 * app id, 0x06 control packets, and a sync packet with a packed timestamp. A timestamp packs year
 * since 2010, month, day, hour, minute and second into 32 bits, read in Asia/Shanghai time and
 * stored low byte first. buildGetConnectTimeResult reverses that order so that getTime can decode
 * it. The only shared state is deviceDate, and only getDataTimeByte writes it.
 */
package com.solraren.blesdk.base.protocol;

import com.solraren.blesdk.base.result.WLDeviceCommandResult;
import com.solraren.blesdk.base.result.WLDeviceConnectTimeCommandResult;
import com.solraren.blesdk.base.result.WLDeviceEventResult;
import com.solraren.blesdk.base.result.WLDeviceRequestBandingCommandResult;
import com.solraren.blesdk.base.result.WLDeviceRequestBandingEventResult;
import com.solraren.blesdk.base.result.WLDeviceRequestConnectCommandResult;
import com.solraren.blesdk.base.utils.HexStringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WLDeviceCommonProtocol {

    /**
     * Static, so every caller shares it; each getDataTimeByte call overwrites it, while
     * buildSyncTimeCommand and getTimeByte leave it unchanged.
     */
    public static Date deviceDate;  //设备内部使用的同步时间

    /**
     * 同步时间
     * 时间字节按 little-endian 顺序写入，即高八位在后，低八位在前。
     */
    public static byte[] buildSyncTimeCommand(Date date) {
        // The packet is the sync byte 0x01 followed by the four bytes from getTimeByte, e.g. 01 AD
        // A7 DE 38 for 2024-03-15 10:30:45.
        byte[] sendData = new byte[5];
        byte[] timeByte = getTimeByte(date);
        sendData[0] = 0x01; //同步 CMD
        System.arraycopy(timeByte, 0, sendData, 1, 4);
        return sendData;
    }

    /**
     * 获取电池电量
     */
    public static byte[] buildBatteryCommand() {
        // A single command byte with no payload.
        byte[] sendData = new byte[1];
        sendData[0] = 0x02; // 电池电量查询
        return sendData;
    }

    /**
     * 获取连接时间
     */
    public static byte[] buildConnectTimeGetCommand() {
        // Shares its first byte 0x05 with the connect and bind requests, but has no subcommand or
        // payload after it.
        byte[] sendData = new byte[1];
        sendData[0] = 0x05; // CMD 类型
        return sendData;
    }


    /**
     * 时间转换，使用给定时间
     */
    public static byte[] getTimeByte(Date date) {
        byte[] timeData = new byte[4];
        // The fields are read in Asia/Shanghai time whatever the default zone is, so one instant
        // always gives the same bytes.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        calendar.setTime(date);
        // The year is stored as an offset from 2010 in 6 bits, so 2010 to 2073 fit. Calendar.MONTH
        // counts from zero, hence the +1.
        int year = calendar.get(Calendar.YEAR) - 2010;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String yearStr = HexStringUtils.algorismToBinary(6, year);
        String monthStr = HexStringUtils.algorismToBinary(4, month);
        String dayStr = HexStringUtils.algorismToBinary(5, day);
        String hourStr = HexStringUtils.algorismToBinary(5, hour);
        String minuteStr = HexStringUtils.algorismToBinary(6, minute);
        String secondStr = HexStringUtils.algorismToBinary(6, second);
        // The widths 6+4+5+5+6+6 total 32, which the four 8-bit slices below use up. For
        // 2024-03-15 10:30:45 the fields are 14, 3, 15, 10, 30 and 45.
        String binarys = yearStr + monthStr + dayStr + hourStr + minuteStr + secondStr;
        //每8位拼成字节
        timeData[3] = HexStringUtils.binaryStr2byte(binarys.substring(0, 8));
        timeData[2] = HexStringUtils.binaryStr2byte(binarys.substring(8, 16));
        timeData[1] = HexStringUtils.binaryStr2byte(binarys.substring(16, 24));
        timeData[0] = HexStringUtils.binaryStr2byte(binarys.substring(24, 32));
        return timeData;
    }

    /**
     * 将给定时间转换为设备时间字节，并记录为设备同步时间
     */
    public static byte[] getDataTimeByte(Date date) {
        // deviceDate is set before encoding, so a null date is recorded as null before
        // date.getTime() throws NullPointerException.
        deviceDate = date;
        byte[] timeData = new byte[4];
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Same packing as getTimeByte; the only differences are recording deviceDate and taking
        // 2010 off when the year string is built.
        calendar.setTimeInMillis(date.getTime());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String yearStr = HexStringUtils.algorismToBinary(6, year - 2010);
        String monthStr = HexStringUtils.algorismToBinary(4, month);
        String dayStr = HexStringUtils.algorismToBinary(5, day);
        String hourStr = HexStringUtils.algorismToBinary(5, hour);
        String minuteStr = HexStringUtils.algorismToBinary(6, minute);
        String secondStr = HexStringUtils.algorismToBinary(6, second);
        String binarys = yearStr + monthStr + dayStr + hourStr + minuteStr + secondStr;
        //每8位拼成字节
        timeData[3] = HexStringUtils.binaryStr2byte(binarys.substring(0, 8));
        timeData[2] = HexStringUtils.binaryStr2byte(binarys.substring(8, 16));
        timeData[1] = HexStringUtils.binaryStr2byte(binarys.substring(16, 24));
        timeData[0] = HexStringUtils.binaryStr2byte(binarys.substring(24, 32));
        return timeData;
    }

    /**
     * Six zero bytes; it is the only packet here whose first byte is 0x00.
     */
    public static byte[] buildClearDataCommand() {
        //删除所有指令
        return new byte[]{0x00,0x00,0x00,0x00,0x00,0x00};
    }

    /**
     * Needs at least 8 bytes or an ArrayIndexOutOfBoundsException is thrown. Bytes 0–3 hold the
     * start time and 4–7 the end time, each low byte first as getTimeByte writes them, so
     * reversing each group puts the high byte first for getTime.
     */
    public static WLDeviceCommandResult buildGetConnectTimeResult(byte[] newValue) {
        byte[] startByte = {newValue[3], newValue[2], newValue[1], newValue[0]};

        byte[] endByte = {newValue[7], newValue[6], newValue[5], newValue[4]};

        String startTime = getTime(startByte);
        String endTime = getTime(endByte);

        return new WLDeviceConnectTimeCommandResult(startTime, endTime);
    }

    private static String getTime(byte[] b) {
        StringBuilder sd = new StringBuilder();
        // Joins the bit strings byte by byte, high byte first; the slices below read bits 0 to 31,
        // so the four strings are expected to total 32 characters.
        for (byte b1 : b){
            sd.append(HexStringUtils.byteToBit(b1));
        }
        String s = sd.toString();
        // The slices mirror getTimeByte's widths, so fields 14, 3, 15, 10, 30, 45 become
        // 2024-03-15 10:30:45. There is no range check, so a month of 0 or 13 is printed as it is.
        int y = Integer.valueOf(s.substring(0, 6), 2) + 2010;
        int mouth = Integer.valueOf(s.substring(6, 10), 2);
        int day = Integer.valueOf(s.substring(10, 15), 2);
        int hour = Integer.valueOf(s.substring(15, 20), 2);
        int minute = Integer.valueOf(s.substring(20, 26), 2);
        int seconds = Integer.valueOf(s.substring(26, 32), 2);
        // Empties the builder of the bit string so that it can be reused for the formatted text.
        sd.delete(0,s.length());
        sd.append(y);
        sd.append("-");
        // Single-digit values are padded to two digits. The year needs no padding, since 2010 plus
        // at most 63 always has four digits.
        if (mouth < 10) {
            sd.append("0");
        }
        sd.append(mouth);
        sd.append("-");
        if (day < 10) {
            sd.append("0");
        }
        sd.append(day);
        sd.append(" ");
        if (hour < 10) {
            sd.append("0");
        }
        sd.append(hour);
        sd.append(":");
        if (minute < 10 ){
            sd.append("0");
        }
        sd.append(minute);
        sd.append(":");
        if (seconds < 10) {
            sd.append("0");
        }
        sd.append(seconds);
        return sd.toString();
    }

    public static byte[] buildCloseLightCommand() {
        // A fixed three-byte packet, 03 07 00, with no parameters.
        return new byte[]{0x03, 0x07, 0x00};
    }

    /**
     * 请求连接
     */
    public static byte[] buildRequestConnectCommand(String appId) {
        // The packet is 0x05, subcommand 0x01, one length byte taken from element 3 of int2Bytes
        // of the id's character count, then the id's bytes. For example, "abc" gives 05 01 03 61
        // 62 63. A null appId throws NullPointerException.
        int appIdByteLenght = appId.length();
        byte lenghtLow = HexStringUtils.int2Bytes(appIdByteLenght)[3];
        byte[] appIdByte = appId.getBytes();
        byte[] sendData = new byte[3 + appIdByteLenght];
        sendData[0] = 0x05;
        sendData[1] = 0x01;
        sendData[2] = lenghtLow;
        System.arraycopy(appIdByte, 0, sendData, 3, appIdByteLenght);
        return sendData;
    }

    /**
     * 发送绑定请求
     */
    public static byte[] buildRequestBandingCommand(String appId) {
        // Same layout as buildRequestConnectCommand, but with subcommand 0x02; "abc" gives 05 02
        // 03 61 62 63.
        int appIdByteLength = appId.length();
        byte lengthLow = HexStringUtils.int2Bytes(appIdByteLength)[3];
        byte[] appIdByte = appId.getBytes();
        byte[] sendData = new byte[3 + appIdByteLength];
        sendData[0] = 0x05;
        sendData[1] = 0x02;
        sendData[2] = lengthLow;
        System.arraycopy(appIdByte, 0, sendData, 3, appIdByteLength);
        return sendData;
    }

    /**
     * 设备重启
     */
    public static byte[] buildReStartCommand() {
        // Control packets share the first byte 0x06, and the next two bytes pick the action:
        // restart 01 01, unbind 02 01, data reset 02 02, power off 03 00.
        byte[] sendData = new byte[3];
        sendData[0] = 0x06;
        sendData[1] = 0x01;
        sendData[2] = 0x01;
        return sendData;
    }

    /**
     * 设备解绑
     */
    public static byte[] buildRemoveBindCommand() {
        byte[] sendData = new byte[3];
        sendData[0] = 0x06;
        sendData[1] = 0x02;
        sendData[2] = 0x01;
        return sendData;
    }

    /**
     * 数据清理包
     */
    public static byte[] buildDataResetCommand() {
        // Differs from the unbind packet only in its third byte, 0x02 instead of 0x01.
        byte[] sendData = new byte[3];
        sendData[0] = 0x06;
        sendData[1] = 0x02;
        sendData[2] = 0x02;
        return sendData;
    }

    /**
     * 设备关机
     */
    public static byte[] buildPowerOffCommand() {
        byte[] sendData = new byte[3];
        sendData[0] = 0x06;
        sendData[1] = 0x03;
        sendData[2] = 0x00;
        return sendData;
    }

    /**
     * 请求连接返回
     */
    public static WLDeviceCommandResult buildGetRequestConnectResult(byte[] value) {
        // Reads byte 2 as an unsigned value from 0 to 255, so the reply must have at least 3
        // bytes. The caller interprets the code.
        int result = value[2] & 0xff;
        return new WLDeviceRequestConnectCommandResult(result);
    }

    /**
     * 请求绑定返回
     */
    public static WLDeviceCommandResult buildGetRequestBandingResult(byte[] value) {
        // Reads byte 2 as an unsigned value from 0 to 255, so the reply must have at least 3
        // bytes.
        int result = value[2] & 0xff;
        return new WLDeviceRequestBandingCommandResult(result);
    }

    /**
     * 绑定通知事件回调
     */
    public static WLDeviceEventResult buildRequestBandingEventResult(byte[] value) {
        // Reads the same byte as the banding reply, but wraps it as an event result rather than a
        // command result.
        int result = value[2] & 0xff;
        return new WLDeviceRequestBandingEventResult(result);
    }

}
