/*
 * Supplies the single-byte battery query by delegating toBytes to
 * WLDeviceCommonProtocol.buildBatteryCommand, which builds a new array on each call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

/**
 * Desc: 获取电池电量
 */
public class WLDeviceBatteryCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildBatteryCommand();
    }
}
