/*
 * Supplies the six-zero-byte clear packet from buildClearDataCommand, which builds a new array on
 * each toBytes call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceClearDataCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildClearDataCommand();
    }
}
