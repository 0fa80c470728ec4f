/*
 * Supplies the one-byte 0x05 connect-time query from buildConnectTimeGetCommand, which builds a
 * new array on each call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceConnectTimeCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildConnectTimeGetCommand();
    }

}
