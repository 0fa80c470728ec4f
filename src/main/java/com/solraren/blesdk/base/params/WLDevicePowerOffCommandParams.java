/*
 * Supplies the 06 03 00 power-off packet from buildPowerOffCommand, which builds a new array on
 * each call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDevicePowerOffCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildPowerOffCommand();
    }
}
