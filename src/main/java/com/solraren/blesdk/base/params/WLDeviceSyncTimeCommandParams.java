/*
 * Carries the date for a time sync; each toBytes call builds the payload from it through
 * WLDeviceCommonProtocol.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

import java.util.Date;

/**
 * Desc: 同步时间，0x01 加 4 个时间字节
 */
public class WLDeviceSyncTimeCommandParams implements WLDeviceCommandParams {

    private Date date;

    public WLDeviceSyncTimeCommandParams(Date date) {
        this.date = date;
    }

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildSyncTimeCommand(date);
    }
}
